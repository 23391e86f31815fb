/*
 * Declares a remote API that switches reporting on or off, plus two string constants naming
 * settings.
 */
package fleet.api

import fleet.rpc.RemoteApi

interface FusControllerApi : RemoteApi<Unit> {
  suspend fun setReportingState(enabled: Boolean)
}

const val BACKEND_NO_STAT_REPORTING: String = "idea.local.statistics.without.report"

const val BACKEND_ENABLE_STATS: String = "idea.headless.enable.statistics"
