/*
 * Once per launch, decides for a signed-in user on the main route whether to show the legal
 * agreement or a remote announcement.
 */
package com.calsatec

import androidx.compose.runtime.MutableState
import com.calsatec.data.RemoteContentRepository
import com.calsatec.model.RemoteContentItem

internal suspend fun announcementCheck(
    activity: MainActivity,
    remoteContentRepository: RemoteContentRepository,
    currentRoute: String,
    isAuthenticated: MutableState<Boolean>,
    legalAccepted: MutableState<Boolean>,
    showLegalAgreement: MutableState<Boolean>,
    announcementHandledThisLaunch: MutableState<Boolean>,
    shortDramaEnabled: MutableState<Boolean>,
    remoteAnnouncement: MutableState<RemoteContentItem?>,
) {
    // Recomputed on every call, before the early return.
    showLegalAgreement.value = isAuthenticated.value && currentRoute == "main" && !legalAccepted.value
    // If any gate fails, or this launch already handled the announcement, the network refresh is
    // skipped.
    if (!isAuthenticated.value || currentRoute != "main" || !legalAccepted.value || announcementHandledThisLaunch.value) {
        // Signing out clears any pending announcement.
        if (!isAuthenticated.value) remoteAnnouncement.value = null
        return
    }
    val snapshot = remoteContentRepository.refresh(activity.prefsManager.remoteContentUrl)
    shortDramaEnabled.value = remoteContentRepository.isShortDramaEnabled(snapshot.bundle)
    // Items with a MANUAL policy and items muted today are dropped, which leaves null.
    val candidate = remoteContentRepository.latestAnnouncement(snapshot.bundle)
        ?.takeUnless { it.displayPolicy.equals("MANUAL", ignoreCase = true) }
        ?.takeUnless { activity.prefsManager.isAnnouncementMutedToday(it.id, it.version, it.updatedAt) }
    remoteAnnouncement.value = candidate
    // Set even when the candidate is null, so later calls return early.
    announcementHandledThisLaunch.value = true
}
