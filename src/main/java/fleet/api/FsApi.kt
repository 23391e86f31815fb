/*
 * Bridges the streaming, result-returning file API to plain byte arrays and exceptions. Byte
 * arrays become chunk channels that a launched coroutine fills while the API call drains them in
 * the same scope, and incoming chunk channels are collected back into one array. RpcResult
 * failures become IOException subclasses through unwrap and ioException, and ioError and io map
 * thrown exceptions back to IOError values. Small helpers classify FileInfo types and convert
 * DetectedCharset values to Java charsets and byte-order marks.
 */
package fleet.api

import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import fleet.util.channels.channels
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.nio.file.NotDirectoryException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch

val FileInfo.isDirectory
  get() = this.fileType == FileType.Directory

val FileInfo.isRegular
  get() = this.fileType == FileType.Regular

private val FileInfo.isSymlink
  get() = this.fileType == FileType.Symlink

/**
 * Yields null only for a symlink whose target is unknown. A symlink whose target is present but
 * not a directory gives false.
 */
private val FileInfo.isDirectoryOrDirectorySymlinkOrNull: Boolean? get() = when {
  isDirectory -> true
  isSymlink -> this.symlinkTarget?.let { it is SymlinkTarget.Target && it.attributes.isDirectory }
  else -> false
}

val FileInfo.isDirectoryOrDirectorySymlink: Boolean
  get() = isDirectoryOrDirectorySymlinkOrNull ?: false

val IOError.message : String get() = when(this) {
  is IOError.DirectoryNotEmpty -> this.message
  is IOError.FileAlreadyExists -> this.message
  is IOError.FileHashMismatch -> this.message
  is IOError.FileNotFound -> this.message
  is IOError.InvalidInput -> this.message
  is IOError.NotDirectory -> this.message
  is IOError.Other -> this.message
  is IOError.PermissionDenied -> this.message
}

/**
 * Binary content is read as UTF-8. Charset.forName throws if a stored name is not a charset the
 * JVM supports.
 */
private fun DetectedCharset.toJavaCharset(): java.nio.charset.Charset {
  return when (this) {
    is DetectedCharset.Binary -> Charsets.UTF_8
    is DetectedCharset.Charset -> java.nio.charset.Charset.forName(name)
    is DetectedCharset.Unknown -> java.nio.charset.Charset.forName(fallbackCharset)
  }
}

fun String.encodeToByteArray(charset: DetectedCharset): ByteArray = toByteArray(charset.toJavaCharset())

fun ByteArray.decodeToString(charset: DetectedCharset): String = String(this, charset = charset.toJavaCharset())

/**
 * Returns the bytes after the mark together with the mark itself, or the receiver unchanged with
 * null. Four-byte marks are tested before two-byte ones, so a longer mark whose first two bytes
 * equal a shorter one is taken whole.
 */
fun ByteArray.stripBOM(): Pair<ByteArray, ByteArray?> {
  if (size > 3 && copyOfRange(0, 3).contentEquals(Bom.UTF8_BOM)) return (copyOfRange(3, size) to copyOfRange(0, 3))
  
  if (size > 4) {
    val bomExpected = copyOfRange(0, 4)
    if (bomExpected.contentEquals(Bom.UTF32BE_BOM) || bomExpected.contentEquals(Bom.UTF32LE_BOM)) {
      return copyOfRange(4, size) to bomExpected
    }
  }
  
  if (size > 2) {
    val bomExpected = copyOfRange(0, 2)
    if (bomExpected.contentEquals(Bom.UTF16BE_BOM) || bomExpected.contentEquals(Bom.UTF16LE_BOM)) {
      return copyOfRange(2, size) to bomExpected
    }
  }
  
  return this to null
}

/**
 * Binary passes a null name to Bom.fromCharsetName.
 */
fun DetectedCharset.getBom(): ByteArray? =
  Bom.fromCharsetName(
    when (this) {
      is DetectedCharset.Charset -> name
      is DetectedCharset.Unknown -> fallbackCharset
      else -> null
    }
  )

fun DetectedCharset?.orDefault(): DetectedCharset =
  this ?: DetectedCharset.DEFAULT

suspend fun FsApi.createFile(path: ProtocolPath): RpcResult<Unit, out IOError> {
  // A null content channel asks for an empty file with no body to stream.
  return this.createFile(path, null).await()
}

suspend fun FsApi.createFile(path: ProtocolPath, bytes: ByteArray): RpcResult<Unit, out IOError> {
  // The sender runs in a child coroutine while createFile drains the receiver. coroutineScope does
  // not return until that sender finishes too.
  val (byteSender, byteReceiver) = channels<Blob>()
  return coroutineScope {
    launch {
      byteSender.sendAllBytes(bytes)
    }
    createFile(path, byteReceiver).await()
  }
}

suspend fun FsApi.createFileThrowing(path: ProtocolPath, bytes: ByteArray) {
  this.createFile(path, bytes).unwrap()
}

suspend fun FsApi.writeFile(path: ProtocolPath,
                            content: InputStream,
                            expectedHash: Blob? = null,
                            openMode: OpenMode = OpenMode.Existing): RpcResult<Blob, out IOError>
{
  val (bytesSender, bytesReceiver) = channels<Blob>()
  return coroutineScope {
    // The stream is read on the IO dispatcher because InputStream reads block the thread.
    launch(Dispatchers.IO) {
      content.writeAllFromStream(bytesSender)
    }
    writeFile(path, bytesReceiver, expectedHash, openMode).await()
  }
}

suspend fun FsApi.fileAttributes(path: ProtocolPath): RpcResult<FileAttributes, out IOError> {
  return fileAttributes(path, followSymlinks = false, withXAttrs = false)
}

/**
 * Generic form of the pattern above: f receives the chunk channel while a sibling coroutine feeds
 * it the bytes.
 */
suspend fun <T> FsApi.adaptWrite(bytes: ByteArray, f: suspend (ReceiveChannel<Blob>) -> T): T {
  val (bytesSender, bytesReceiver) = channels<Blob>()
  return coroutineScope {
    launch {
      bytesSender.sendAllBytes(bytes)
    }
    f(bytesReceiver)
  }
}

suspend fun FsApi.writeFileAndUnwrap(path: ProtocolPath,
                                     bytes: ByteArray,
                                     expectedHash: Blob? = null,
                                     openMode: OpenMode = OpenMode.Existing): Blob
{
  return writeFile(path, bytes, expectedHash, openMode).unwrap()
}

suspend fun FsApi.writeFile(path: ProtocolPath,
                            bytes: ByteArray,
                            expectedHash: Blob? = null,
                            openMode: OpenMode = OpenMode.Existing): RpcResult<Blob, out IOError>
{
  return adaptWrite(bytes) { byteStream ->
    writeFile(path, byteStream, expectedHash, openMode).await()
  }
}

suspend fun FsApi.copyFromOther(sourceFs: FsApi, source: ProtocolPath, target: ProtocolPath, openMode: OpenMode): RpcResult<Unit, out IOError> {
  val(write, read) = channels<RpcResult<Blob, IOError>>()
  // A failed read request returns before any write task is started, so the target is not touched.
  when (val readResult = sourceFs.readFile(source, write)) {
    is RpcResult.Failure -> return RpcResult.failure(readResult.error)
    else -> {}
  }
  val(bufferWrite, bufferRead) = channels<Blob>()
  return coroutineScope {
    // The writer consumes the buffer channel concurrently with the forwarding below, so the copy
    // streams chunk by chunk.
    val writeTask = async {
      this@copyFromOther.copyWriteTask(target,
                   bufferRead,
                   openMode)
    }
    // Each read result passes its successful payload into the buffer channel. The flow stops at
    // the first failure, and last() yields that failure or the final success. If the source sends
    // no results at all, last() throws NoSuchElementException.
    when (val mapped = bufferWrite.use {
      when(val copyResult = read.consumeAsFlow()
        .onEach { rpcBlobResult ->
          rpcBlobResult.sendSuccessValue(bufferWrite)
        }
        .transformWhile { emitUntilFailure(it) }
        .last()) {
        is RpcResult.Failure -> RpcResult.failure(copyResult.error)
        is RpcResult.Success -> {
          RpcResult.success(Unit)
        }
      }
    }) {
      is RpcResult.Failure -> RpcResult.failure(mapped.error)
      is RpcResult.Success -> when (val res = writeTask.await()) {
        is RpcResult.Failure -> RpcResult.failure(res.error)
        is RpcResult.Success -> RpcResult.success(res.value)
      }
    }
  }
}

suspend fun FsApi.readFileAndUnwrap(path: ProtocolPath): ByteArray {
  return readFile(path).unwrap()
}

suspend fun FsApi.readFile(path: ProtocolPath): RpcResult<ByteArray, out IOError> {
  // Keeps only the collected bytes and drops the value returned by the read call itself.
  return when (val result = readingBlob(this) { api, channel -> api.readFile(path, channel)}) {
    is RpcResult.Failure -> RpcResult.failure(result.error)
    is RpcResult.Success -> RpcResult.success(result.value.first)
  }
}

private suspend fun FsApi.readFileWithAttributes(path: ProtocolPath): RpcResult<Pair<ByteArray, FileAttributes>, out IOError> {
  return readingBlob(this) { api, channel -> api.readFileWithAttributes(path, channel) }
}

/**
 * The body runs to completion before any chunk is received, so chunks must be deliverable while
 * nobody is reading. Chunks are then concatenated in arrival order. consume cancels the channel on
 * every exit, including the early failure return.
 */
private suspend fun<T> readingBlob(api: FsApi, body: suspend (FsApi, SendChannel<RpcResult<Blob, IOError>>) -> RpcResult<T, out IOError>): RpcResult<Pair<ByteArray, T>, out IOError> {
  val (send, receive) = channels<RpcResult<Blob, IOError>>()
  return receive.consume {
      when (val bodyResult = body(api, send)) {
        is RpcResult.Success -> {
          val buffer = ByteArrayOutputStream()
          for (response in receive) {
            when (response) {
              is RpcResult.Success -> {
                buffer.writeBytes(response.value.bytes)
              }
              is RpcResult.Failure -> {
                // A failure chunk discards any bytes already collected and becomes the overall
                // result.
                return@consume RpcResult.failure(response.error)
              }
            }
          }
          RpcResult.success(buffer.toByteArray() to bodyResult.value)
        }
        is RpcResult.Failure -> {
          RpcResult.failure(bodyResult.error)
        }
      }
  }
}


suspend fun FsApi.listDirectoryOrNull(
    path: ProtocolPath,
    withAttrs: Boolean,
    readSymlinks: Boolean = true): List<FileInfo>? {
    return listDirectory(path, withAttrs, readSymlinks).getOrNull()
}

suspend fun FsApi.fileAttributesOrNull(path: ProtocolPath, 
                                       followSymlinks: Boolean = false, 
                                       withXAttrs: Boolean = false): FileAttributes? = try { 
  fileAttributes(path, followSymlinks, withXAttrs).unwrap() 
} 
catch (e: IOException) {
  null
}

/**
 * Follows symlinks by default, unlike fileAttributesOrNull. A dangling link therefore counts as
 * absent unless false is passed.
 */
suspend fun FsApi.exists(path: ProtocolPath, followSymlinks: Boolean = true): Boolean =
  fileAttributesOrNull(path, followSymlinks) != null

suspend fun FsApi.rename(path: ProtocolPath, newName: String, openMode: OpenMode) {
  // Only the last component is replaced, for example [a, b, c] renamed to d becomes [a, b, d]. The
  // rest of the path is kept through copy.
  val newPath = path.copy(components = path.components.dropLast(1) + newName)
  moveFile(from = path, to = newPath, openMode).unwrap()
}

fun<T> RpcResult<T, out IOError>.unwrap(): T {
  return when (this) {
    is RpcResult.Failure -> throw error.ioException()
    is RpcResult.Success -> value
  }
}

fun IOError.ioException(): IOException {
  return when (this) {
    is IOError.DirectoryNotEmpty -> DirectoryNotEmptyException(message)
    is IOError.FileAlreadyExists -> FileAlreadyExistsException(message)
    is IOError.FileHashMismatch -> FileSystemException(message, null, BlobSerializer.toData(actualHash))
    is IOError.FileNotFound -> NoSuchFileException(message)
    is IOError.InvalidInput -> InvalidInputException(message)
    is IOError.NotDirectory -> NotDirectoryException(message)
    is IOError.Other -> IOException(message)
    is IOError.PermissionDenied -> PermissionDeniedException(message)
  }
}

/**
 * Only four exception types map to specific variants. Everything else, including the permission
 * and invalid-input exceptions that ioException produces, becomes Other. A null message becomes an
 * empty string.
 */
fun Throwable.ioError() : IOError =
  when (this) {
    is NoSuchFileException -> IOError.FileNotFound(message ?: "")
    is NotDirectoryException -> IOError.NotDirectory(message ?: "")
    is FileAlreadyExistsException -> IOError.FileAlreadyExists(message ?: "")
    is DirectoryNotEmptyException -> IOError.DirectoryNotEmpty(message ?: "")
    else -> IOError.Other(message ?: "")
  }

/**
 * Only IOException is caught; other throwables escape to the caller. Being inline, body may
 * suspend when io is called from a suspend function.
 */
inline fun <T> io(body: () -> T): RpcResult<T, IOError> =
  try {
    body().toRpcResult()
  }
  catch (ex: IOException) {
    RpcResult.failure(ex.ioError())
  }
