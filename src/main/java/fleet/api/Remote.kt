/*
 * Serializable file and host identifiers, a CPU count, and a remote API answering it.
 */
package fleet.api

import fleet.rpc.RemoteApi
import kotlinx.serialization.Serializable

@Serializable
data class FileAddress(val path: String)

@Serializable
data class HostId(val id: String)

data class Cpus(val count: Int)

interface HostApi : RemoteApi<Unit> {
  suspend fun numCpus(): Cpus
}
