// Stand-in for the utility library's job helper.
package fleet.util.async

import kotlinx.coroutines.Job

/** Runs [block] and cancels the job when it ends. */
inline fun <T> Job.use(block: (Job) -> T): T = try {
  block(this)
} finally {
  cancel()
}
