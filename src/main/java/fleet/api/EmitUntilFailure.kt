package fleet.api

import fleet.rpc.core.Blob
import kotlinx.coroutines.flow.FlowCollector

// Emits the result; collection continues only while results are not failures.
suspend fun FlowCollector<RpcResult<Blob, IOError>>.emitUntilFailure(result: RpcResult<Blob, IOError>) : Boolean {
  emit(result)
  // The failure is emitted before returning false, so collectors still receive it.
  return !result.isFailure
}
