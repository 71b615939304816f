/*
 * Callback that hides the remote announcement by setting its shared Compose state to null.
 */
package com.calsatec

import androidx.compose.runtime.MutableState
import com.calsatec.model.RemoteContentItem

internal class ClearRemoteAnnouncement(
    private val remoteAnnouncement: MutableState<RemoteContentItem?>
) : () -> Unit {
    override fun invoke() {
        remoteAnnouncement.value = null
    }
}
