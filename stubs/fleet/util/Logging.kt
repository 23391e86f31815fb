// Stand-in for the utility library's logging: a named logger.
package fleet.util.logging

class KLogger(val name: String)

inline fun <reified T> logger(): KLogger = KLogger(T::class.java.name)
