/*
 * Carries a refresh's success flag together with the resulting bundle and a message.
 */
package com.calsatec.data

import com.calsatec.model.RemoteContentBundle

data class RemoteContentRefreshResult(
    val success: Boolean,
    val bundle: RemoteContentBundle,
    val message: String
)
