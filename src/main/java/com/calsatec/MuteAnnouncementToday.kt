/*
 * Callback that saves the announcement's id, version and update time as muted for today in
 * preferences, then hides it by clearing the shared state.
 */
package com.calsatec

import androidx.compose.runtime.MutableState
import com.calsatec.model.RemoteContentItem

internal class MuteAnnouncementToday(
    private val activity: MainActivity,
    private val item: RemoteContentItem,
    private val remoteAnnouncement: MutableState<RemoteContentItem?>
) : () -> Unit {
    override fun invoke() {
        activity.prefsManager.muteAnnouncementToday(item.id, item.version, item.updatedAt)
        remoteAnnouncement.value = null
    }
}
