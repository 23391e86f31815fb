package fleet.api.topology

import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.InstanceId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

data class ProviderId(val id: String)

data class ApiFqn(val fqn: String)

/**
 * What a provider tells the topology: the services it serves by API, its meta, and the route
 * that reaches it.
 */
data class Provider(
  val route: String,
  val capabilities: Map<ApiFqn, Capability>,
  val meta: Map<String, JsonElement>? = null,
) {
  data class Capability(val instanceId: InstanceId, val meta: JsonElement = JsonUnit)
}

/** Names an API and the type of the meta its services carry (Unit for none). */
class ApiKey<A : RemoteApi<*>>(
  remoteApiDescriptor: RemoteApiDescriptor<A>,
  private val metaSerializer: KSerializer<*> = serializer<Unit>(),
) {
  val descriptor = Descriptor(remoteApiDescriptor)

  class Descriptor<A : RemoteApi<*>>(val remoteApiDescriptor: RemoteApiDescriptor<A>) {
    val fqn = ApiFqn(remoteApiDescriptor.apiFqn)
  }

  fun deserializeMeta(meta: JsonElement): Any? = topologyJson.decodeFromJsonElement(metaSerializer, meta)
}
