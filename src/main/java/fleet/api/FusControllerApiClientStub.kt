/*
 * Forwards setReportingState to invocationHandler by name with its argument array, casting the
 * reply to Unit.
 */
package fleet.api

class FusControllerApiClientStub(val invocationHandler: suspend (String, Array<Any?>) -> Any?): FusControllerApi{
  override suspend fun setReportingState(enabled: Boolean): Unit = invocationHandler("setReportingState", arrayOf(enabled)) as Unit
}
