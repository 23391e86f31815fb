/*
 * Checks the Indices bookkeeping and a topology client that follows a ServiceProxy router. The
 * first test builds indices by hand with put and remove. The second registers providers on the
 * router, waits on the client's flows until each change appears, and calls the served API through
 * the client.
 */
package fleet.api.topology

import fleet.api.*
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.core.InstanceId
import kotlin.test.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

class TopologyTest {
  private val fusKey = ApiKey(FusControllerApiRemoteApiDescriptorImpl)
  private val fqn = fusKey.descriptor.fqn

  /**
   * Every provider serves only the fus API; its route and instance id are derived from instance.
   */
  private fun provider(instance: String, meta: Map<String, kotlinx.serialization.json.JsonElement>? = null) =
    Provider("route-$instance", mapOf(fqn to Provider.Capability(InstanceId(instance))), meta)

  @Test
  fun `indices link providers, instances and apis`() {
    val (a, b) = ProviderId("a") to ProviderId("b")
    // Both providers serve the same fqn, so byApiFqn collects both instance ids under it.
    val both = Indices.EMPTY.put(a, provider("1")).put(b, provider("2"))
    assertEquals(setOf(InstanceId("1"), InstanceId("2")), both.byApiFqn[fqn])
    assertEquals(b, both.byServiceId[InstanceId("2")])
    val onlyA = both.remove(b)
    assertEquals(setOf(a), onlyA.providers.keys)
    assertEquals(setOf(InstanceId("1")), onlyA.byApiFqn[fqn])
    assertNull(onlyA.byServiceId[InstanceId("2")])
    // Removing the last provider leaves an empty set under the fqn, not a missing key.
    assertEquals(emptySet(), onlyA.remove(a).byApiFqn[fqn])
    // Removing an unknown id is expected to return the same Indices instance.
    assertSame(onlyA, onlyA.remove(ProviderId("unknown")))
  }

  @Test
  fun `topology client follows the router`() = runBlocking<Unit> {
    var reported: Boolean? = null
    val impl = object : FusControllerApi {
      override suspend fun setReportingState(enabled: Boolean) { reported = enabled }
    }
    val router = ServiceProxy()
    val meta = mapOf("fleet.topology.servingHost" to Json.encodeToJsonElement(HostId("h")))
    router.register(ProviderId("p"), provider("1", meta), mapOf(fqn to impl))
    router.withTopologyClient { client ->
      val service = client.services(fusKey).first { it.isNotEmpty() }.getValue(InstanceId("1"))
      service.api.setReportingState(true)
      assertEquals(true, reported)
      // The ApiKey's meta serializer defaults to Unit, and the capability's meta defaults to
      // JsonUnit.
      assertEquals(Unit, service.meta)
      assertEquals(HostId("h"), service.provider.servingHostId)
      assertEquals(provider("1", meta), client.servicesByFqn(fqn).first().getValue(InstanceId("1")))
      val unservedKey = ApiKey(TopologyApiRemoteApiDescriptorImpl)
      // The provider serves only the fus fqn, so looking up the topology API finds nothing.
      assertNull(service.provider.service(unservedKey))
      assertEquals(emptyMap(), client.services(unservedKey).first())

      router.register(ProviderId("q"), provider("2"), mapOf(fqn to impl))
      // q was registered without meta, so it has no serving host.
      assertNull(client.providers().first { it.size == 2 }.getValue(ProviderId("q")).servingHostId)
      router.remove(ProviderId("p"))
      assertEquals(setOf(InstanceId("2")), client.services(fusKey).first { it.size == 1 }.keys)
      // p's service handle is expected to fail once p is removed.
      assertFails { service.api.setReportingState(false) }
    }
  }
}
