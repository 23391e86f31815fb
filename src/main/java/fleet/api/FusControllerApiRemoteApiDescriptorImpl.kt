/*
 * Describes FusControllerApi to the RPC layer by giving its qualified name, each method's
 * serialized signature, server-side dispatch to an implementation, and a factory for client stubs.
 */
package fleet.api

import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature
import kotlinx.serialization.serializer

object FusControllerApiRemoteApiDescriptorImpl : RemoteApiDescriptor<FusControllerApi> {
    override val apiFqn: String
        get() = "fleet.api.FusControllerApi"

    /**
     * Maps a method name to its parameter and return serializers; any other name throws
     * IllegalStateException through error.
     */
    fun getSignature(methodName: String): RpcSignature = when (methodName) {
        "setReportingState" -> RpcSignature(
            methodName = "setReportingState",
            parameters = arrayOf(
                ParameterDescriptor("enabled", RemoteKind.Data(serializer<Boolean>())),
            ),
            returnType = RemoteKind.Data(serializer<Unit>()),
        )
        else -> error("fleet.api.FusControllerApi does not have method $methodName")
    }

    /**
     * Dispatches by name to impl and casts args[0] to Boolean; names must match those in
     * getSignature, and any other name throws.
     */
    override suspend fun call(impl: FusControllerApi, methodName: String, args: Array<Any?>): Any? = when (methodName) {
        "setReportingState" -> impl.setReportingState(args[0] as Boolean)
        else -> error("fleet.api.FusControllerApi does not have method $methodName")
    }

    override fun clientStub(proxy: suspend (String, Array<Any?>) -> Any?): FusControllerApi = FusControllerApiClientStub(proxy)

}
