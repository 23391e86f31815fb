package fleet.api.topology

import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.core.InstanceId
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** The route and instance id under which the router serves the topology. */
const val ROUTER_ROUTE: String = "router"
val TOPOLOGY_INSTANCE_ID: InstanceId = InstanceId("fleet.api.topology.TopologyApi")

/** A provider added, or removed when [provider] is null. */
data class ProviderUpdate(val providerId: ProviderId, val provider: Provider?)

interface TopologyApi : RemoteApi<Unit> {
  /** Every provider known now, then each change as it happens. */
  suspend fun updates(): ReceiveChannel<ProviderUpdate>
}

class TopologyApiClientStub(val invocationHandler: suspend (String, Array<Any?>) -> Any?) : TopologyApi {
  @Suppress("UNCHECKED_CAST")
  override suspend fun updates(): ReceiveChannel<ProviderUpdate> =
    invocationHandler("updates", arrayOf()) as ReceiveChannel<ProviderUpdate>
}

object TopologyApiRemoteApiDescriptorImpl : RemoteApiDescriptor<TopologyApi> {
  override val apiFqn: String
    get() = "fleet.api.topology.TopologyApi"

  override suspend fun call(impl: TopologyApi, methodName: String, args: Array<Any?>): Any? = when (methodName) {
    "updates" -> impl.updates()
    else -> error("fleet.api.topology.TopologyApi does not have method $methodName")
  }

  override fun clientStub(proxy: suspend (String, Array<Any?>) -> Any?): TopologyApi = TopologyApiClientStub(proxy)
}

/** Applies each provider update from the router's topology service to [state] until cancelled. */
internal suspend fun ServiceProxy.topologyUpdates(state: MutableStateFlow<Indices>) {
  proxy(TopologyApiRemoteApiDescriptorImpl, ROUTER_ROUTE, TOPOLOGY_INSTANCE_ID).updates().consumeEach { (id, provider) ->
    state.update { if (provider == null) it.remove(id) else it.put(id, provider) }
  }
}
