/*
 * Sends a byte array over a blob channel by delegating to writeAllBytes.
 */
package fleet.api

import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.SendChannel

suspend fun SendChannel<Blob>.sendAllBytes(bytes: ByteArray) {
  writeAllBytes(bytes)
}
