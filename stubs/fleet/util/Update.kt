// Stand-in for the utility library's map helper.
package fleet.util

import kotlinx.collections.immutable.PersistentMap

/** Puts what [f] gives for the current value, or removes the key when it gives null. */
fun <K, V> PersistentMap<K, V>.update(key: K, f: (V?) -> V?): PersistentMap<K, V> =
  f(get(key))?.let { put(key, it) } ?: remove(key)
