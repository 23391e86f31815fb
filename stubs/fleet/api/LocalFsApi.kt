// Stand-in for the remote file-system server: an FsApi over a local directory (java.nio.file).
package fleet.api

import fleet.rpc.core.Blob
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.launch

class LocalFsApi(private val root: Path) : FsApi {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  private fun file(path: ProtocolPath): Path = path.components.fold(root, Path::resolve)

  private fun hash(bytes: ByteArray) = Blob(MessageDigest.getInstance("SHA-256").digest(bytes))

  private suspend fun ReceiveChannel<Blob>.readAll(): ByteArray =
    ByteArrayOutputStream().also { out -> for (blob in this) out.write(blob.bytes) }.toByteArray()

  private fun attributes(file: Path, followSymlinks: Boolean): BasicFileAttributes =
    if (followSymlinks) Files.readAttributes(file, BasicFileAttributes::class.java)
    else Files.readAttributes(file, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)

  /** Existing requires the target to be there. */
  private fun requireOpenable(file: Path, openMode: OpenMode) {
    if (openMode == OpenMode.Existing && !Files.exists(file)) throw NoSuchFileException(file.toString())
  }

  private fun BasicFileAttributes.toApi() = FileAttributes(isDirectory, isSymbolicLink, size())

  override suspend fun createFile(path: ProtocolPath, content: ReceiveChannel<Blob>?) = scope.async {
    io { Files.write(file(path), content?.consume { readAll() } ?: ByteArray(0), StandardOpenOption.CREATE_NEW); Unit }
  }

  override suspend fun writeFile(path: ProtocolPath, content: ReceiveChannel<Blob>, expectedHash: Blob?, openMode: OpenMode) =
    scope.async {
      content.consume {
        io {
          val file = file(path).also { requireOpenable(it, openMode) }
          if (expectedHash != null) {
            val oldHash = hash(if (Files.exists(file)) Files.readAllBytes(file) else ByteArray(0))
            if (!expectedHash.bytes.contentEquals(oldHash.bytes)) {
              return@async RpcResult.failure(IOError.FileHashMismatch("$file has other content", oldHash))
            }
          }
          val bytes = readAll()
          Files.write(file, bytes)
          hash(bytes)
        }
      }
    }

  override suspend fun readFile(path: ProtocolPath, content: SendChannel<RpcResult<Blob, IOError>>) =
    read(path, content) {}

  override suspend fun readFileWithAttributes(path: ProtocolPath, content: SendChannel<RpcResult<Blob, IOError>>) =
    read(path, content) { attributes(it, true).toApi() }

  /** Answers at once and sends the chunks in the background; an empty file gives one empty chunk. */
  private fun <T> read(path: ProtocolPath, content: SendChannel<RpcResult<Blob, IOError>>, answer: (Path) -> T) = io {
    val file = file(path)
    val bytes = Files.readAllBytes(file)
    answer(file).also {
      scope.launch {
        content.use {
          for (start in 0..bytes.size step CHUNK_SIZE) {
            content.send(RpcResult.success(Blob(bytes.copyOfRange(start, minOf(start + CHUNK_SIZE, bytes.size)))))
          }
        }
      }
    }
  }

  override suspend fun fileAttributes(path: ProtocolPath, followSymlinks: Boolean, withXAttrs: Boolean) =
    io { attributes(file(path), followSymlinks).toApi() }

  override suspend fun listDirectory(path: ProtocolPath, withAttrs: Boolean, readSymlinks: Boolean) = io {
    Files.list(file(path)).use { files ->
      files.sorted().map { file ->
        val attributes = attributes(file, false)
        FileInfo(
          name = file.fileName.toString(),
          fileType = when {
            attributes.isSymbolicLink -> FileType.Symlink
            attributes.isDirectory -> FileType.Directory
            attributes.isRegularFile -> FileType.Regular
            else -> FileType.Other
          },
          attributes = if (withAttrs) attributes.toApi() else null,
          symlinkTarget = if (readSymlinks && attributes.isSymbolicLink) {
            io { attributes(file, true).toApi() }.getOrNull()?.let { SymlinkTarget.Target(it) } ?: SymlinkTarget.Unresolved
          } else null,
        )
      }.toList()
    }
  }

  override suspend fun moveFile(from: ProtocolPath, to: ProtocolPath, openMode: OpenMode) = io {
    val target = file(to).also { requireOpenable(it, openMode) }
    Files.move(file(from), target, StandardCopyOption.REPLACE_EXISTING)
    Unit
  }
}
