/*
 * Exercises LocalFsApi and the FsApi helper functions on a fresh JUnit temporary directory for
 * each test: creating, writing with open modes and expected hashes, reading, copying between two
 * roots, attributes, listing and renaming. Paths are ProtocolPath components under the root a, and
 * expected errors carry the full resolved file path as their message, which notFound builds.
 * Results are checked as RpcResult values and, for the throwing variants, as the java.nio
 * exceptions they raise.
 */
package fleet.api

import fleet.rpc.core.Blob
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.test.*
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class FsApiTest {
  @TempDir
  lateinit var dir: Path
  /**
   * lazy defers building the root until first use; the property initializer would otherwise run at
   * construction, before JUnit injects dir.
   */
  private val fs by lazy { LocalFsApi(Files.createDirectories(dir.resolve("a"))) }
  /**
   * 200,000 bytes spans several 64 KiB chunks: 3 × 65,536 = 196,608, leaving a last chunk of 3,392
   * bytes.
   */
  private val big = ByteArray(200_000) { it.toByte() }

  private fun path(vararg components: String) = ProtocolPath(components.toList())

  private fun notFound(name: String) = RpcResult.failure(IOError.FileNotFound(dir.resolve("a/$name").toString()))

  @Test
  fun `create files`() = runBlocking<Unit> {
    // Without content the file is created empty.
    assertEquals(RpcResult.success(Unit), fs.createFile(path("empty")))
    // The throwing variant raises FileAlreadyExistsException on a second create, while createFile
    // returns a failure.
    fs.createFileThrowing(path("f"), "abc".toByteArray())
    assertContentEquals(ByteArray(0), fs.readFileAndUnwrap(path("empty")))
    assertContentEquals("abc".toByteArray(), fs.readFileAndUnwrap(path("f")))
    assertIs<IOError.FileAlreadyExists>((fs.createFile(path("f"), byteArrayOf(1)) as RpcResult.Failure).error)
    assertFailsWith<FileAlreadyExistsException> { fs.createFileThrowing(path("f"), byteArrayOf(1)) }
  }

  @Test
  fun `write files with open mode and expected hash`() = runBlocking<Unit> {
    // The default open mode is Existing, so both the byte-array and the stream variant fail on a
    // missing file.
    assertEquals(notFound("f"), fs.writeFile(path("f"), "x".toByteArray()))
    assertEquals(notFound("f"), fs.writeFile(path("f"), "x".byteInputStream()))
    val hash = fs.writeFileAndUnwrap(path("f"), "one".toByteArray(), openMode = OpenMode.Create)
    // Each write returns the hash of the new content, so "one"'s hash is current here; reusing it
    // after "two" is written makes it stale.
    val next = fs.writeFileAndUnwrap(path("f"), "two".toByteArray(), expectedHash = hash)
    val stale = fs.writeFile(path("f"), "three".toByteArray(), expectedHash = hash)
    // The mismatch reports the hash actually on disk, which equals the hash returned for "two".
    assertContentEquals(next.bytes, ((stale as RpcResult.Failure).error as IOError.FileHashMismatch).actualHash.bytes)
    // The stream goes through writeAll in 64 KiB Blobs, so this checks that a write spanning
    // several chunks reassembles in order.
    fs.writeFile(path("f"), big.inputStream(), expectedHash = next)
    assertContentEquals(big, fs.readFileAndUnwrap(path("f")))
  }

  @Test
  fun `copy between file systems`() = runBlocking<Unit> {
    val other = LocalFsApi(Files.createDirectories(dir.resolve("b")))
    fs.createFileThrowing(path("f"), "content".toByteArray())
    fs.createFile(path("empty"))
    assertEquals(RpcResult.success(Unit), other.copyFromOther(fs, path("f"), path("g"), OpenMode.Create))
    // LocalFsApi sends one zero-length chunk for an empty file, so the copy must still create e.
    assertEquals(RpcResult.success(Unit), other.copyFromOther(fs, path("empty"), path("e"), OpenMode.Create))
    assertContentEquals("content".toByteArray(), other.readFileAndUnwrap(path("g")))
    assertContentEquals(ByteArray(0), other.readFileAndUnwrap(path("e")))
    // The error comes from the source, so its path lies under a, not b.
    assertEquals(notFound("missing"), other.copyFromOther(fs, path("missing"), path("m"), OpenMode.Create))

    // Delegates everything to fs, but readFile answers success at once and then, on another
    // thread, sends one chunk followed by a failure, so the error arrives only partway through the
    // stream.
    val failing = object : FsApi by fs {
      override suspend fun readFile(path: ProtocolPath, content: SendChannel<RpcResult<Blob, IOError>>): RpcResult<Unit, IOError> {
        Thread { runBlocking { content.send(RpcResult.success(Blob(byteArrayOf(1)))); content.send(RpcResult.failure(IOError.Other("lost"))) } }.start()
        return RpcResult.success(Unit)
      }
    }
    // copyFromOther is expected to report the mid-stream failure rather than the early success.
    assertEquals(RpcResult.failure(IOError.Other("lost")), other.copyFromOther(failing, path("f"), path("h"), OpenMode.Create))
  }

  /**
   * f holds 3 bytes, d is a directory, link points at d by a relative path, and dangling points at
   * a name that does not exist.
   */
  private fun tree() = runBlocking {
    fs.createFileThrowing(path("f"), "abc".toByteArray())
    Files.createDirectory(dir.resolve("a/d"))
    Files.createSymbolicLink(dir.resolve("a/link"), Path.of("d"))
    Files.createSymbolicLink(dir.resolve("a/dangling"), Path.of("nothing"))
  }

  @Test
  fun `read files`() = runBlocking<Unit> {
    fs.createFileThrowing(path("f"), big)
    // readFile collects every chunk of the big file back into one array.
    assertContentEquals(big, (fs.readFile(path("f")) as RpcResult.Success).value)
    assertEquals(notFound("missing"), fs.readFile(path("missing")))
    assertFailsWith<NoSuchFileException> { fs.readFileAndUnwrap(path("missing")) }
  }

  @Test
  fun `attributes and existence`() = runBlocking<Unit> {
    tree()
    // fileAttributes does not follow links by default, as the next line shows with link itself
    // reported as a symlink.
    assertEquals(FileAttributes(isDirectory = false, isSymlink = false, size = 3), fs.fileAttributes(path("f")).unwrap())
    assertTrue(fs.fileAttributes(path("link")).unwrap().isSymlink)
    assertTrue(fs.fileAttributesOrNull(path("link"), followSymlinks = true)!!.isDirectory)
    assertNull(fs.fileAttributesOrNull(path("missing")))
    // exists is expected to be false for the dangling link, whose target is missing.
    assertEquals(listOf(true, false, false), listOf(fs.exists(path("f")), fs.exists(path("dangling")), fs.exists(path("missing"))))
  }

  @Test
  fun `list a directory`() = runBlocking<Unit> {
    tree()
    val entries = fs.listDirectoryOrNull(path(), withAttrs = true)!!.associateBy { it.name }
    // Both links are typed Symlink whatever their target, because LocalFsApi checks isSymbolicLink
    // before isDirectory.
    assertEquals(mapOf("d" to FileType.Directory, "dangling" to FileType.Symlink, "f" to FileType.Regular, "link" to FileType.Symlink),
                 entries.mapValues { it.value.fileType })
    // The target of dangling cannot be read, so it is reported as Unresolved rather than null.
    assertEquals(SymlinkTarget.Unresolved, entries.getValue("dangling").symlinkTarget)
    assertTrue(entries.getValue("link").isDirectoryOrDirectorySymlink)
    assertEquals(3, entries.getValue("f").attributes!!.size)
    // With readSymlinks false, no target is read and symlinkTarget stays null.
    assertNull(fs.listDirectoryOrNull(path(), withAttrs = false, readSymlinks = false)!!.first { it.name == "link" }.symlinkTarget)
    // A regular file and a missing path both give null rather than a failure.
    assertNull(fs.listDirectoryOrNull(path("f"), withAttrs = false))
    assertNull(fs.listDirectoryOrNull(path("missing"), withAttrs = false))
  }

  @Test
  fun `rename in place`() = runBlocking<Unit> {
    fs.createFileThrowing(path("f"), "abc".toByteArray())
    // rename takes a bare new name, and the file stays in the same directory.
    fs.rename(path("f"), "g", OpenMode.Create)
    assertContentEquals("abc".toByteArray(), fs.readFileAndUnwrap(path("g")))
    assertFalse(fs.exists(path("f")))
    // h does not exist, so Existing fails, and the rename throws.
    assertFailsWith<NoSuchFileException> { fs.rename(path("g"), "h", OpenMode.Existing) }
  }
}
