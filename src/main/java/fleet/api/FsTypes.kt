package fleet.api

import fleet.rpc.core.Blob
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * A file system served remotely. File content travels as Blob chunks: a writer consumes the
 * channel until it is closed, and a reader answers first, then sends the chunks and closes it.
 */
interface FsApi {
  suspend fun createFile(path: ProtocolPath, content: ReceiveChannel<Blob>?): Deferred<RpcResult<Unit, IOError>>

  /** Answers the hash of the new content; [expectedHash] is that of the content replaced. */
  suspend fun writeFile(path: ProtocolPath,
                        content: ReceiveChannel<Blob>,
                        expectedHash: Blob? = null,
                        openMode: OpenMode = OpenMode.Existing): Deferred<RpcResult<Blob, IOError>>

  suspend fun readFile(path: ProtocolPath, content: SendChannel<RpcResult<Blob, IOError>>): RpcResult<Unit, IOError>

  suspend fun readFileWithAttributes(path: ProtocolPath,
                                     content: SendChannel<RpcResult<Blob, IOError>>): RpcResult<FileAttributes, IOError>

  suspend fun fileAttributes(path: ProtocolPath, followSymlinks: Boolean, withXAttrs: Boolean): RpcResult<FileAttributes, IOError>

  suspend fun listDirectory(path: ProtocolPath, withAttrs: Boolean, readSymlinks: Boolean): RpcResult<List<FileInfo>, IOError>

  suspend fun moveFile(from: ProtocolPath, to: ProtocolPath, openMode: OpenMode): RpcResult<Unit, IOError>
}

data class ProtocolPath(val components: List<String>)

/** How a target is opened: Existing requires it to be there, Create also makes a missing one. */
enum class OpenMode { Existing, Create }

enum class FileType { Regular, Directory, Symlink, Other }

data class FileAttributes(val isDirectory: Boolean, val isSymlink: Boolean, val size: Long)

sealed class SymlinkTarget {
  data class Target(val attributes: FileAttributes) : SymlinkTarget()
  object Unresolved : SymlinkTarget()
}

data class FileInfo(
  val name: String,
  val fileType: FileType,
  val attributes: FileAttributes? = null,
  val symlinkTarget: SymlinkTarget? = null,
)
