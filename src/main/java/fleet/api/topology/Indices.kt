/*
 * Keeps three persistent lookups over providers: provider by id, owning provider by service
 * instance id, and instance ids per API fqn. put and remove never modify the receiver; each folds
 * over one provider's capabilities to build and return a new Indices.
 */
package fleet.api.topology

import fleet.rpc.core.InstanceId
import fleet.util.update
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentHashMapOf

data class Indices(
  val providers: PersistentMap<ProviderId, Provider>,
  val byServiceId: PersistentMap<InstanceId, ProviderId>,
  val byApiFqn: PersistentMap<ApiFqn, Set<InstanceId>>,
) {
  fun put(providerId: ProviderId, provider: Provider): Indices {
    val providersNew = providers.put(providerId, provider)

    // Each capability's instance id points at providerId; an instance id already present is
    // reassigned to this provider.
    val byServiceIdNew = provider.capabilities.asSequence().fold(byServiceId) { map, (_, desc) ->
      map.put(desc.instanceId, providerId)
    }
    val byApiFqnNew = provider.capabilities.asSequence().fold(byApiFqn) { map, (fqn, service) ->
      map.update(fqn) { ids -> (ids ?: emptySet()) + service.instanceId }
    }

    return Indices(providersNew, byServiceIdNew, byApiFqnNew)
  }

  fun remove(providerId: ProviderId): Indices {
    // An unknown id returns this unchanged, so a second remove is a no-op.
    val provider = providers[providerId] ?: return this

    val providersNew = providers.remove(providerId)
    val byServiceIdNew = provider.capabilities.asSequence().fold(byServiceId) { map, (_, desc) ->
      map.remove(desc.instanceId)
    }
    val byApiFqnNew = provider.capabilities.asSequence().fold(byApiFqn) { map, (fqn, service) ->
      map.update(fqn) { ids -> ids?.let { it - service.instanceId } }
    }

    return Indices(providersNew, byServiceIdNew, byApiFqnNew)
  }

  companion object {
    val EMPTY: Indices = Indices(
      persistentHashMapOf(),
      persistentHashMapOf(),
      persistentHashMapOf(),
    )
  }
}
