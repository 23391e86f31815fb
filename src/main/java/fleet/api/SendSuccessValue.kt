/*
 * Sends the blob of a successful result to the channel; a failure sends nothing.
 */
package fleet.api

import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.SendChannel

suspend fun RpcResult<Blob, IOError>.sendSuccessValue(bufferWrite: SendChannel<Blob>) {
  if (this is RpcResult.Success) {
    bufferWrite.send(value)
  }
}
