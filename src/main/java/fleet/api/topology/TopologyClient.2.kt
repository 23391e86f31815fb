package fleet.api.topology

import fleet.api.HostId
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.core.InstanceId
import fleet.util.async.use
import fleet.util.logging.KLogger
import fleet.util.logging.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

private val logger: KLogger by lazy { logger<TopologyClient>() }

internal val topologyJson = Json

suspend fun <T> ServiceProxy.withTopologyClient(body: suspend CoroutineScope.(TopologyClient) -> T): T =
  coroutineScope {
    // Starts from an empty snapshot, so collectors get empty maps until the first update arrives.
    // A StateFlow keeps only the latest value, so slow collectors may skip intermediate snapshots.
    val topologyFlow = MutableStateFlow(Indices.EMPTY)
    launch { topologyUpdates(topologyFlow) }.use {
      // Both flows are derived from the latest topology snapshot kept in topologyFlow
      val client = object : TopologyClient {
        override val providers: Flow<Map<ProviderId, TopologyClient.Provider>> =
          flow { topologyFlow.collect(ProvidersCollector(this, this@withTopologyClient)) }

        override fun services(key: ApiKey): Flow<Map<InstanceId, TopologyClient.Service<*>>> =
          flow { topologyFlow.collect(ServicesCollector(this, key, this@withTopologyClient)) }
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
