// Stand-in for the RPC library's API types: a remote interface, its descriptor and its signatures.
package fleet.rpc

import kotlinx.serialization.KSerializer

interface RemoteApi<out M>

interface RemoteApiDescriptor<A : RemoteApi<*>> {
  val apiFqn: String

  suspend fun call(impl: A, methodName: String, args: Array<Any?>): Any?

  fun clientStub(proxy: suspend (String, Array<Any?>) -> Any?): A
}

class RpcSignature(val methodName: String, val parameters: Array<ParameterDescriptor>, val returnType: RemoteKind)

class ParameterDescriptor(val parameterName: String, val parameterKind: RemoteKind)

sealed class RemoteKind {
  class Data(val serializer: KSerializer<*>) : RemoteKind()
}
