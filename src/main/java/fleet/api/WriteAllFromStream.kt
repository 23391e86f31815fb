/*
 * Sends a stream's contents over a blob channel, and use closes the stream even on failure.
 */
package fleet.api

import fleet.rpc.core.Blob
import java.io.InputStream
import kotlinx.coroutines.channels.SendChannel

suspend fun InputStream.writeAllFromStream(bytesSender: SendChannel<Blob>) {
  use { stream ->
    bytesSender.writeAll(stream)
  }
}
