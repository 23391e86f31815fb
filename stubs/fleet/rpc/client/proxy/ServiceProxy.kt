// Stand-in for the RPC router and the client proxy that reaches it: an in-process registry of
// providers and their service implementations, which also serves the topology API.
package fleet.rpc.client.proxy

import fleet.api.topology.ApiFqn
import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.api.topology.ProviderUpdate
import fleet.api.topology.ROUTER_ROUTE
import fleet.api.topology.TOPOLOGY_INSTANCE_ID
import fleet.api.topology.TopologyApi
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.InstanceId
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

class ServiceProxy {
  private val providers = mutableMapOf<ProviderId, Provider>()
  private val services = mutableMapOf<Pair<String, InstanceId>, RemoteApi<*>>()
  private val subscribers = mutableListOf<Channel<ProviderUpdate>>()

  init {
    services[ROUTER_ROUTE to TOPOLOGY_INSTANCE_ID] = object : TopologyApi {
      override suspend fun updates(): ReceiveChannel<ProviderUpdate> = synchronized(this@ServiceProxy) {
        Channel<ProviderUpdate>(Channel.UNLIMITED).also { channel ->
          providers.forEach { (id, provider) -> channel.trySend(ProviderUpdate(id, provider)) }
          subscribers += channel
        }
      }
    }
  }

  /** Registers a provider with the implementation of each API it declares a capability for. */
  fun register(id: ProviderId, provider: Provider, impls: Map<ApiFqn, RemoteApi<*>>): Unit = synchronized(this) {
    provider.capabilities.forEach { (fqn, capability) ->
      services[provider.route to capability.instanceId] = impls.getValue(fqn)
    }
    providers[id] = provider
    publish(ProviderUpdate(id, provider))
  }

  fun remove(id: ProviderId): Unit = synchronized(this) {
    val provider = providers.remove(id) ?: return
    provider.capabilities.values.forEach { services.remove(provider.route to it.instanceId) }
    publish(ProviderUpdate(id, null))
  }

  private fun publish(update: ProviderUpdate) {
    subscribers.removeAll { it.trySend(update).isClosed }
  }

  /** A client stub whose calls run on the implementation registered under the route and id. */
  fun <A : RemoteApi<*>> proxy(descriptor: RemoteApiDescriptor<A>, route: String, instanceId: InstanceId): A =
    descriptor.clientStub { methodName, args ->
      @Suppress("UNCHECKED_CAST")
      val impl = synchronized(this) { services[route to instanceId] } as A?
      descriptor.call(checkNotNull(impl) { "nothing serves $instanceId at $route" }, methodName, args)
    }
}
