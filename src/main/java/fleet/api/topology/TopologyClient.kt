package fleet.api.topology

import fleet.api.HostId
import fleet.rpc.RemoteApi
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.core.InstanceId
import fleet.util.async.use
import fleet.util.logging.KLogger
import fleet.util.logging.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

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

private val logger: KLogger by lazy { logger<TopologyClient>() }

internal val topologyJson = Json

suspend fun <T> ServiceProxy.withTopologyClient(body: suspend CoroutineScope.(TopologyClient) -> T): T =
  coroutineScope {
    // Starts from an empty snapshot, so collectors get empty maps until the first update arrives.
    // A StateFlow keeps only the latest value, so slow collectors may skip intermediate snapshots.
    val topologyFlow = MutableStateFlow(Indices.EMPTY)
    launch { topologyUpdates(topologyFlow) }.use {
      // Every flow is derived from the latest topology snapshot kept in topologyFlow
      val client = object : TopologyClient {
        override fun providers(): Flow<Map<ProviderId, TopologyClient.Provider>> =
          flow { topologyFlow.collect(ProvidersCollector(this, this@withTopologyClient)) }

        override fun <A : RemoteApi<M>, M> services(key: ApiKey<A>): Flow<Map<InstanceId, TopologyClient.Service<A, M>>> =
          flow { topologyFlow.collect(ServicesCollector(this, key, this@withTopologyClient)) }

        override fun servicesByFqn(key: ApiFqn): Flow<Map<InstanceId, fleet.api.topology.Provider>> =
          topologyFlow.map { indices ->
            indices.byApiFqn[key].orEmpty().associateWith { indices.providers.getValue(indices.byServiceId.getValue(it)) }
          }
      }
      body(client)
    }
  }


/**
 * Null when the provider has no meta or no serving-host entry. An entry that does not decode as
 * HostId throws.
 */
val TopologyClient.Provider.servingHostId: HostId?
  get() = meta?.get("fleet.topology.servingHost")?.let { Json.decodeFromJsonElement<HostId>(it) }

internal val JsonUnit = JsonObject(emptyMap())
