/*
 * Exposes one provider description as a TopologyClient.Provider, turning a capability looked up by
 * API fqn into a Service whose metadata and proxy are created lazily on first access.
 */
package fleet.api.topology

import fleet.rpc.RemoteApi
import fleet.rpc.client.proxy.ServiceProxy
import kotlinx.serialization.json.JsonElement

internal data class ProviderImpl(
  override val providerId: ProviderId,
  val description: Provider,
  override val meta: Map<String, JsonElement>?,
  private val proxy: ServiceProxy,
  private val indices: Indices,
) : TopologyClient.Provider {
  override fun <A : RemoteApi<M>, M> service(apiKey: ApiKey<A>): TopologyClient.Service<A, M>? {
    // A provider without a capability for the key's fqn yields null.
    val capability = description.capabilities[apiKey.descriptor.fqn] ?: return null
    return TopologyClient.Service(
      serviceId = capability.instanceId,
      provider = this,
      lazyMeta = lazy { apiKey.deserializeMeta(capability.meta) as M },
      lazyProxy = lazy {
        proxy.proxy(apiKey.descriptor.remoteApiDescriptor, description.route, capability.instanceId) as A
      }
    )
  }
}
