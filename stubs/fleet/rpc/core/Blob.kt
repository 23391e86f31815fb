// Stand-in for the RPC library's core types: a chunk of bytes and a service instance id.
package fleet.rpc.core

import java.util.Base64

class Blob(val bytes: ByteArray)

object BlobSerializer {
  fun toData(blob: Blob): String = Base64.getEncoder().encodeToString(blob.bytes)
}

data class InstanceId(val id: String)
