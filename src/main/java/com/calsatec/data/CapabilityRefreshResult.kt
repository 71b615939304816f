/*
 * Immutable value pairing a capability manifest with success, cache and rollback flags; rolledBack
 * and message default to false and empty text.
 */
package com.calsatec.data

import com.calsatec.model.CapabilityManifest

data class CapabilityRefreshResult(
    val success: Boolean,
    val manifest: CapabilityManifest,
    val fromCache: Boolean,
    val rolledBack: Boolean = false,
    val message: String = ""
)
