/*
 * Writes blobs from the channel to the target path, awaits the result and maps success to Unit.
 */
package fleet.api

import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.ReceiveChannel

suspend fun FsApi.copyWriteTask(
  target: ProtocolPath,
  bufferRead: ReceiveChannel<Blob>,
  openMode: OpenMode,
): RpcResult<Unit, IOError> =
  writeFile(target, bufferRead, openMode = openMode).await().map { Unit }
