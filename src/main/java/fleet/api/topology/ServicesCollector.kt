/*
 * For each Indices snapshot, emits the services implementing the key's API, keyed by service id
 * and resolved through their owning provider.
 */
package fleet.api.topology

import fleet.rpc.RemoteApi
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.core.InstanceId
import kotlinx.coroutines.flow.FlowCollector

internal class ServicesCollector<A : RemoteApi<M>, M>(
  private val downstream: FlowCollector<Map<InstanceId, TopologyClient.Service<A, M>>>,
  private val key: ApiKey<A>,
  private val serviceProxy: ServiceProxy,
) : FlowCollector<Indices> {
  /**
   * If no service implements this API, an empty map is still emitted.
   */
  override suspend fun emit(value: Indices) = downstream.emit(
    value.byApiFqn[key.descriptor.fqn]?.associate { serviceId ->
      val providerId = checkNotNull(value.byServiceId[serviceId])
      val prov = value.providers[providerId]!!
      serviceId to ProviderImpl(providerId, prov, prov.meta, serviceProxy, value).service(key)!!
    }.orEmpty()
  )
}
