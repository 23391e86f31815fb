package fleet.api.topology

import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.core.InstanceId
import kotlinx.coroutines.flow.FlowCollector

internal class ServicesCollector(
  private val downstream: FlowCollector<Map<InstanceId, TopologyClient.Service<*>>>,
  private val key: ApiKey,
  private val serviceProxy: ServiceProxy,
) : FlowCollector<Indices> {
  override suspend fun emit(value: Indices) = downstream.emit(
    value.byApiFqn[key.descriptor.fqn]?.associate { serviceId ->
      val providerId = checkNotNull(value.byServiceId[serviceId])
      val prov = value.providers[providerId]!!
      serviceId to TopologyClient.Service<Any>(
        id = serviceId,
        provider = ProviderImpl(providerId, prov, prov.meta, serviceProxy, value),
        descriptor = lazy { prov.serviceDescriptor(key) },
        service = lazy {
          Service(
            id = serviceId,
            service = serviceProxy.remoteService(
              endpoint = ServiceEndpoint(provider = prov.id, id = serviceId),
              apiDescriptor = key.descriptor,
              rpcGlitchFallback = false,
            ) as Any,
            declaration = (key.descriptor as FleetServiceDescriptor<Any>).unseal(),
          )
        },
      )
    }.orEmpty()
  )
}
