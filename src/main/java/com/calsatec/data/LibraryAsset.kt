/*
 * Describes one stored file in the asset library with its sync state.
 */
package com.calsatec.data

data class LibraryAsset(
    val id: String,
    val name: String,
    val category: String,
    val path: String,
    val mimeType: String,
    val size: Long,
    val addedAt: Long,
    val remoteId: String = "",
    val syncState: String = SYNC_PENDING_UPLOAD,
    val sourceTaskId: String = ""
) {
    companion object {
        /**
         * syncState holds one of these three strings; a new asset defaults to pending upload.
         */
        const val SYNC_PENDING_UPLOAD = "pending_upload"
        const val SYNC_PENDING_METADATA = "pending_metadata"
        const val SYNCED = "synced"
    }
}
