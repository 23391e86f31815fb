/*
 * Forwards numCpus with no arguments to invocationHandler and casts the reply to Cpus.
 */
package fleet.api

class HostApiClientStub(val invocationHandler: suspend (String, Array<Any?>) -> Any?): HostApi{
  override suspend fun numCpus(): Cpus = invocationHandler("numCpus", arrayOf()) as Cpus
}
