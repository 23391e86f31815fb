/*
 * Serializable record of one project root's build system id, which may be null, its
 * pending-changes flag and its auto-import setting.
 */
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
data class AutoImportNotification(
    val projectRootFileAddress: FileAddress,
    val buildSystemId: String?,
    val hasPendingChanges: Boolean,
    val autoImportEnabled: Boolean,
)
