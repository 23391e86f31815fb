/*
 * Carries either a value or an error back from a call. Failure's value type is Nothing, so one
 * failure fits any result type, and map returns it unchanged without calling f.
 */
package fleet.api

sealed class RpcResult<out T, out E> {
  data class Success<out T>(val value: T) : RpcResult<T, Nothing>()

  data class Failure<out E>(val error: E) : RpcResult<Nothing, E>()

  val isFailure: Boolean
    get() = this is Failure

  fun <R> map(f: (T) -> R): RpcResult<R, E> = when (this) {
    is Success -> Success(f(value))
    is Failure -> this
  }

  fun getOrNull(): T? = (this as? Success)?.value

  companion object {
    fun <T> success(value: T): RpcResult<T, Nothing> = Success(value)

    fun <E> failure(error: E): RpcResult<Nothing, E> = Failure(error)
  }
}

fun <T> T.toRpcResult(): RpcResult<T, Nothing> = RpcResult.success(this)
