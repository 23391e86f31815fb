/*
 * Serializable backend description; a missing version decodes to its default, null.
 */
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
data class BackendInfo(val kind: String, val version: String? = null)
