// Runs each job of the library once against the stand-ins in stubs/ and prints what came back.
// Usage: mvn -q test-compile exec:java -Dexec.args=DIRECTORY
import fleet.api.*
import fleet.api.topology.*
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.core.Blob
import fleet.rpc.core.InstanceId
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

/** The backend's part: it keeps the reporting state in the keys that statistics read. */
class FusController : FusControllerApi {
  /**
   * After this call the two keys hold opposite strings; for example, true stores "true" under
   * BACKEND_ENABLE_STATS and "false" under BACKEND_NO_STAT_REPORTING.
   */
  override suspend fun setReportingState(enabled: Boolean) {
    System.setProperty(BACKEND_ENABLE_STATS, enabled.toString())
    System.setProperty(BACKEND_NO_STAT_REPORTING, (!enabled).toString())
  }
}

/**
 * With no arguments this gives an empty component list, which LocalFsApi resolves to its root
 * directory.
 */
fun path(vararg components: String) = ProtocolPath(components.toList())

fun main(args: Array<String>) = runBlocking {
  // single() throws unless exactly one argument, the directory, is given.
  val dir = Path.of(args.single())
  // Two separate roots, a and b, are created if missing, so the copy below moves content between
  // two FsApi instances.
  val (fsA, fsB) = listOf("a", "b").map { LocalFsApi(Files.createDirectories(dir.resolve(it))) }

  println("4 create: " + fsA.createFile(path("empty.txt")) + " " + fsA.createFile(path("hello.txt"), "hello".toByteArray()))
  // hello.txt now exists, so this is expected to print a FileAlreadyExists failure rather than
  // throw.
  println("4 create again: " + fsA.createFile(path("hello.txt"), "x".toByteArray()))
  // hello.txt exists, so the default Existing open mode succeeds; the returned hash is the
  // expectedHash for the next write.
  val hash = fsA.writeFileAndUnwrap(path("hello.txt"), "hello, world".toByteArray())
  // The first write matches and prints the new hash's length, 32 for the SHA-256 digest LocalFsApi
  // computes; a zero-length Blob can never equal that digest, so the second write prints a
  // FileHashMismatch failure.
  println("5 write with the current hash: " + fsA.writeFile(path("hello.txt"), "hello, world".toByteArray(), expectedHash = hash)
    .map { it.bytes.size } + "; with a stale hash: " + fsA.writeFile(path("hello.txt"), "x".toByteArray(), expectedHash = Blob(ByteArray(0))))
  // stream.txt does not exist yet, so Create is needed; with the default Existing, FsApiTest
  // expects FileNotFound.
  fsA.writeFile(path("stream.txt"), "from a stream".byteInputStream(), openMode = OpenMode.Create)
  println("6 read: " + fsA.readFileAndUnwrap(path("hello.txt")).decodeToString() + " / " +
    fsA.readFileAndUnwrap(path("stream.txt")).decodeToString() + "; missing: " + fsA.readFile(path("missing")))
  // Reads hello.txt from fsA and writes it into fsB as copy.txt, which Create allows to be new.
  println("7 copy: " + fsB.copyFromOther(fsA, path("hello.txt"), path("copy.txt"), OpenMode.Create) + " -> " +
    fsB.readFileAndUnwrap(path("copy.txt")).decodeToString())
  // fileAttributesOrNull gives null for the missing path, where fileAttributes would give a
  // failure.
  println("8 attributes: " + fsA.fileAttributes(path("hello.txt")) + "; missing: " +
    fsA.fileAttributesOrNull(path("missing")) + " exists: " + fsA.exists(path("hello.txt")))
  fsA.rename(path("stream.txt"), "renamed.txt", OpenMode.Create)
  // Links are deleted before being created because createSymbolicLink throws if the link exists,
  // so reruns on the same directory work; relative targets resolve against a, so link points at
  // a/sub and dangling at the absent a/nothing.
  Files.createDirectories(dir.resolve("a/sub"))
  for ((link, target) in listOf("link" to "sub", "dangling" to "nothing")) {
    Files.deleteIfExists(dir.resolve("a/$link"))
    Files.createSymbolicLink(dir.resolve("a/$link"), Path.of(target))
  }
  // The empty path lists fsA's root; both links report type Symlink, while directoryOrLink is
  // expected true only for link, whose target is a directory.
  fsA.listDirectoryOrNull(path(), withAttrs = true)!!.forEach {
    println("9,10,1 entry ${it.name}: ${it.fileType} directory=${it.isDirectory} regular=${it.isRegular} " +
      "directoryOrLink=${it.isDirectoryOrDirectorySymlink}")
  }

  val utf16 = DetectedCharset.Charset("UTF-16")
  // stripBOM returns the text without its mark together with the removed mark, or null when there
  // was none.
  val (text, bom) = "héllo".encodeToByteArray(utf16).stripBOM()
  println("2 charset: ${text.decodeToString(DetectedCharset.Charset("UTF-16BE"))} mark ${bom?.toList()} " +
    "= ${utf16.getBom()?.toList()}; default ${null.orDefault()}")

  println("3 errors: " + IOError.FileNotFound("f").ioException() + " / " + NoSuchFileException("f").ioError() + " / " +
    io { Files.readAllBytes(dir.resolve("missing")) })

  // The arguments are the path, null, hasPendingChanges = true and autoImportEnabled = false.
  val notification = AutoImportNotification(FileAddress("/project"), null, true, false)
  // The JSON holds only kind, so the other field takes its default.
  println("11 json: " + Json.encodeToString(notification) + " / " + Json.decodeFromString<BackendInfo>("""{"kind":"ij"}"""))

  // The handler ignores the method name and arguments, and numCpus casts whatever it returns to
  // Cpus.
  println("13 cpus: " + HostApiClientStub { _, _ -> Cpus(Runtime.getRuntime().availableProcessors()) }.numCpus())

  val fusKey = ApiKey(FusControllerApiRemoteApiDescriptorImpl)
  // The servingHost meta entry holds a JSON-encoded HostId, which servingHostId reads back.
  val backend = Provider("backend", mapOf(fusKey.descriptor.fqn to Provider.Capability(InstanceId("fus-1"))),
    mapOf("fleet.topology.servingHost" to Json.encodeToJsonElement(HostId("host-1"))))
  // Indexes fus-1 under the fus API's fqn in byApiFqn.
  println("14 indices: " + Indices.EMPTY.put(ProviderId("p"), backend).byApiFqn)

  val router = ServiceProxy()
  router.register(ProviderId("backend"), backend, mapOf(fusKey.descriptor.fqn to FusController()))
  router.withTopologyClient { client ->
    val service = client.services(fusKey).first { it.isNotEmpty() }.values.single()
    // The call goes through the router to FusController, so the property printed next reads
    // "true".
    service.api.setReportingState(true)
    println("12,15 topology: ${client.servicesByFqn(fusKey.descriptor.fqn).first().keys} host ${service.provider.servingHostId}; " +
      "reporting ${System.getProperty(BACKEND_ENABLE_STATS)} through " +
      FusControllerApiRemoteApiDescriptorImpl.getSignature("setReportingState").parameters.map { it.parameterName })
    router.remove(ProviderId("backend"))
    // After the removal, the providers flow is awaited until it is empty.
    println("15 after removal: " + client.providers().first { it.isEmpty() })
  }
}
