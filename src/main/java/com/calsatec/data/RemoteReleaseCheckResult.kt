/*
 * Outcome of one release check, with the parsed release when one exists.
 */
package com.calsatec.data

import com.calsatec.model.RemoteRelease

data class RemoteReleaseCheckResult(
    val success: Boolean,
    val updateAvailable: Boolean,
    val release: RemoteRelease? = null,
    val message: String
)
