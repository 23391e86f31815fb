/*
 * Unit tests for helpers that need no file system: classifying directory entries, stripping
 * byte-order marks, converting between IOError and exceptions, JSON round-trips, and the RPC
 * descriptor and client stubs. Values are built directly. The RPC tests wire a client stub
 * straight into descriptor.call, with no transport between them.
 */
package fleet.api

import fleet.rpc.core.Blob
import java.io.IOException
import java.nio.file.*
import java.util.Base64
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

class CoreTest {
  /**
   * Base attributes; the link test copies them with isDirectory = false to get a non-directory
   * target.
   */
  private val dirAttrs = FileAttributes(isDirectory = true, isSymlink = false, size = 0)

  @Test
  fun `entry kinds`() {
    fun link(target: SymlinkTarget?) = FileInfo("l", FileType.Symlink, symlinkTarget = target)
    val dir = FileInfo("d", FileType.Directory)
    val file = FileInfo("f", FileType.Regular)
    assertEquals(listOf(true, false), listOf(dir.isDirectory, dir.isRegular))
    assertEquals(listOf(false, true), listOf(file.isDirectory, file.isRegular))
    assertTrue(dir.isDirectoryOrDirectorySymlink)
    assertFalse(file.isDirectoryOrDirectorySymlink)
    // Only a symlink whose resolved target is a directory counts; an Unresolved or unread (null)
    // target counts as not a directory.
    assertTrue(link(SymlinkTarget.Target(dirAttrs)).isDirectoryOrDirectorySymlink)
    assertFalse(link(SymlinkTarget.Target(dirAttrs.copy(isDirectory = false))).isDirectoryOrDirectorySymlink)
    assertFalse(link(SymlinkTarget.Unresolved).isDirectoryOrDirectorySymlink)
    assertFalse(link(null).isDirectoryOrDirectorySymlink)
  }

  @Test
  fun `byte order marks are stripped and text round-trips`() {
    // Every name here states its byte order, so getBom is expected to give a mark for each one,
    // and the !! relies on that.
    for (name in listOf("UTF-8", "UTF-16BE", "UTF-16LE", "UTF-32BE", "UTF-32LE")) {
      val charset = DetectedCharset.Charset(name)
      val bom = charset.getBom()!!
      // The mark is prepended by hand, so stripBOM must hand back exactly those bytes and leave
      // text that decodes to the original string.
      val (text, stripped) = (bom + "héllo".encodeToByteArray(charset)).stripBOM()
      assertContentEquals(bom, stripped, name)
      assertEquals("héllo", text.decodeToString(charset), name)
    }
    // Unknown's fallback name is also looked up case-insensitively, and UTF-16 without an order
    // gets the big-endian mark.
    assertContentEquals(Bom.UTF16BE_BOM, DetectedCharset.Unknown("utf-16").getBom())
    assertNull(DetectedCharset.Binary.getBom())
    assertNull("abc".encodeToByteArray(DetectedCharset.Binary).stripBOM().second)
    assertNull(Bom.UTF8_BOM.stripBOM().second, "an array holding only a mark stays")
    assertEquals(DetectedCharset.DEFAULT, null.orDefault())
  }

  @Test
  fun `io errors map both ways`() {
    val hash = Blob(byteArrayOf(1, 2))
    // Pairs each IOError with the exception class ioException should produce; FileHashMismatch
    // maps to the general FileSystemException and Other to a plain IOException.
    val exceptions = listOf(
      IOError.DirectoryNotEmpty("m") to DirectoryNotEmptyException::class,
      IOError.FileAlreadyExists("m") to FileAlreadyExistsException::class,
      IOError.FileHashMismatch("m", hash) to FileSystemException::class,
      IOError.FileNotFound("m") to NoSuchFileException::class,
      IOError.InvalidInput("m") to InvalidInputException::class,
      IOError.NotDirectory("m") to NotDirectoryException::class,
      IOError.Other("m") to IOException::class,
      IOError.PermissionDenied("m") to PermissionDeniedException::class,
    )
    for ((error, type) in exceptions) {
      assertEquals("m", error.message)
      assertEquals(type, error.ioException()::class)
      // unwrap on a Failure is expected to throw the same exception type.
      assertEquals(type, assertFails { RpcResult.failure(error).unwrap() }::class)
    }
    // The mismatch exception carries the actual hash, Base64-encoded, as its reason.
    assertEquals(Base64.getEncoder().encodeToString(hash.bytes),
                 (IOError.FileHashMismatch("m", hash).ioException() as FileSystemException).reason)
    // FileHashMismatch and InvalidInput are left out of the round trip, and PermissionDenied is
    // expected to come back as Other.
    for (error in exceptions.map { it.first }.filter { it !is IOError.FileHashMismatch && it !is IOError.InvalidInput }) {
      val back = error.ioException().ioError()
      assertEquals(if (error is IOError.PermissionDenied) IOError.Other("m") else error, back)
    }
    // An exception that is not an IOException and has no message maps to Other with an empty
    // message.
    assertEquals(IOError.Other(""), RuntimeException().ioError())
    // io turns an IOException into a failure and a value into a success, but lets other exceptions
    // escape.
    assertEquals(RpcResult.failure(IOError.FileNotFound("f")), io { throw NoSuchFileException("f") })
    assertEquals(RpcResult.success(1), io { 1 })
    assertFailsWith<IllegalStateException> { io { error("not io") } }
    assertEquals(1, RpcResult.success(1).unwrap())
  }

  @Test
  fun `notifications round-trip as json`() {
    val notification = AutoImportNotification(FileAddress("/p"), null, hasPendingChanges = true, autoImportEnabled = false)
    // decodeFromString's type is inferred from assertEquals' expected argument.
    assertEquals(notification, Json.decodeFromString(Json.encodeToString(notification)))
    assertEquals(BackendInfo("ij", "1"), Json.decodeFromString(Json.encodeToString(BackendInfo("ij", "1"))))
    assertEquals(BackendInfo("ij"), Json.decodeFromString<BackendInfo>("""{"kind":"ij"}"""))
  }

  @Test
  fun `fus controller is called over rpc`() = runBlocking<Unit> {
    var state: Boolean? = null
    val impl = object : FusControllerApi {
      override suspend fun setReportingState(enabled: Boolean) { state = enabled }
    }
    val descriptor = FusControllerApiRemoteApiDescriptorImpl
    // The stub hands the method name and arguments to the proxy lambda, which dispatches them
    // through descriptor.call to impl.
    descriptor.clientStub { method, args -> descriptor.call(impl, method, args) }.setReportingState(true)
    assertEquals(true, state)
    assertEquals(FusControllerApi::class.qualifiedName, descriptor.apiFqn)
    assertEquals("enabled", descriptor.getSignature("setReportingState").parameters.single().parameterName)
    // An unknown method name throws IllegalStateException for both getSignature and call.
    assertFailsWith<IllegalStateException> { descriptor.getSignature("nope") }
    assertFailsWith<IllegalStateException> { descriptor.call(impl, "nope", arrayOf()) }
  }

  @Test
  fun `host answers its cpus`() = runBlocking<Unit> {
    // The handler answers Cpus(4) only for "numCpus"; numCpus casts that answer.
    assertEquals(Cpus(4), HostApiClientStub { method, _ -> if (method == "numCpus") Cpus(4) else null }.numCpus())
    // An Int answer fails numCpus' cast to Cpus.
    assertFailsWith<ClassCastException> { HostApiClientStub { _, _ -> 4 }.numCpus() }
  }
}
