package fleet.api.topology

import fleet.rpc.RemoteApi
import fleet.rpc.core.InstanceId
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonElement

interface TopologyClient {
  /**
   * Gives a list of known providers.
   */
  fun providers(): Flow<Map<ProviderId, Provider>>

  /**
   * Gives a list of known service instances backed by their providers
   * that implement a given [ApiKey].
   */
  fun <A : RemoteApi<M>, M> services(
    key: ApiKey<A>
  ): Flow<Map<InstanceId, Service<A, M>>>

  /**
   * Gives the list of known service instances backed by their providers
   * that implement a given [ApiFqn].
   */
  fun servicesByFqn(
    key: ApiFqn
  ): Flow<Map<InstanceId, fleet.api.topology.Provider>>

  /**
   * service returns null for an API key this provider has no capability for.
   */
  interface Provider {
    val providerId: ProviderId
    val meta: Map<String, JsonElement>?

    fun <A : RemoteApi<M>, M> service(
      apiKey: ApiKey<A>
    ): Service<A, M>?
  }


  /**
   * api and meta come from their Lazy values only when first read, so listing services builds no
   * proxies.
   */
  class Service<out A : RemoteApi<M>, out M>(
    val serviceId: InstanceId,
    val provider: Provider,
    lazyMeta: Lazy<M>,
    lazyProxy: Lazy<A>,
  ) {
    /**
     * This is the service API interface proxy provided by the service.
     */
    val api: A by lazyProxy
    val meta: M by lazyMeta
  }
}
