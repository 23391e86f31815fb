/*
 * Turns every Indices snapshot into a map from provider id to ProviderImpl, built with the shared
 * service proxy and the snapshot, then emits it downstream.
 */
package fleet.api.topology

import fleet.rpc.client.proxy.ServiceProxy
import kotlinx.coroutines.flow.FlowCollector

internal class ProvidersCollector(
  private val downstream: FlowCollector<Map<ProviderId, ProviderImpl>>,
  private val serviceProxy: ServiceProxy,
) : FlowCollector<Indices> {
  override suspend fun emit(value: Indices) = downstream.emit(value.providers.mapValues { (id, p) ->
    ProviderImpl(id, p, p.meta, serviceProxy, value)
  })
}
