package fleet.api

import fleet.rpc.core.Blob
import java.io.InputStream
import kotlinx.coroutines.channels.SendChannel

internal const val CHUNK_SIZE = 64 * 1024

/** Runs [block] and closes the channel on every exit. */
inline fun <C : SendChannel<*>, R> C.use(block: (C) -> R): R = try {
  block(this)
} finally {
  close()
}

/** Sends the bytes as Blob chunks, then closes the channel. */
suspend fun SendChannel<Blob>.writeAllBytes(bytes: ByteArray) = writeAll(bytes.inputStream())

/** Sends the stream's content as Blob chunks, then closes the channel. */
suspend fun SendChannel<Blob>.writeAll(stream: InputStream) = use {
  val buffer = ByteArray(CHUNK_SIZE)
  while (true) {
    val read = stream.read(buffer)
    if (read < 0) break
    send(Blob(buffer.copyOf(read)))
  }
}
