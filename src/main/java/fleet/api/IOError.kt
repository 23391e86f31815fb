/*
 * Lists the file-system failures an RpcResult can carry, each with a message; FileHashMismatch
 * also carries the hash of the content actually found. The two exception classes give InvalidInput
 * and PermissionDenied their own IOException types, which CoreTest expects ioException to produce.
 */
package fleet.api

import fleet.rpc.core.Blob
import java.io.IOException

sealed class IOError {
  data class DirectoryNotEmpty(val message: String) : IOError()
  data class FileAlreadyExists(val message: String) : IOError()
  data class FileHashMismatch(val message: String, val actualHash: Blob) : IOError()
  data class FileNotFound(val message: String) : IOError()
  data class InvalidInput(val message: String) : IOError()
  data class NotDirectory(val message: String) : IOError()
  data class Other(val message: String) : IOError()
  data class PermissionDenied(val message: String) : IOError()
}

class InvalidInputException(message: String) : IOException(message)

class PermissionDeniedException(message: String) : IOException(message)
