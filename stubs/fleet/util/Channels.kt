// Stand-in for the utility library's channel helper.
package fleet.util.channels

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/** Both ends of one rendezvous channel. */
fun <T> channels(): Pair<SendChannel<T>, ReceiveChannel<T>> = Channel<T>().let { it to it }
