/*
 * Groups the lowercase string values used as shot states, so callers compare against constants
 * instead of literals.
 */
package com.calsatec.model

object ShotStatus {
    const val DRAFT = "draft"
    const val SUBMITTING = "submitting"
    const val QUEUED = "queued"
    const val PROCESSING = "processing"
    const val COMPLETED = "completed"
    const val FAILED = "failed"
    const val DOWNLOADING = "downloading"
}
