/*
 * For a signed-in user, queues background sync work, then refreshes the remote model lists, the
 * capabilities and the custom API setting, one step after another.
 */
package com.calsatec

import androidx.compose.runtime.MutableState
import com.calsatec.data.AccountDataSyncWorker
import com.calsatec.data.AssetLibrarySyncWorker
import com.calsatec.data.CapabilityRepository
import com.calsatec.data.LicenseApi
import com.calsatec.data.RemoteChatModels
import com.calsatec.data.RemoteImageModels
import com.calsatec.data.RemoteVideoModels

internal suspend fun syncAfterAuth(activity: MainActivity, capabilityRepository: CapabilityRepository, isAuthenticated: MutableState<Boolean>) {
    if (!isAuthenticated.value) return
    AssetLibrarySyncWorker.enqueue(activity)
    AccountDataSyncWorker.enqueue(activity)
    RemoteImageModels.refresh(activity.prefsManager)
    RemoteChatModels.refresh(activity.prefsManager)
    RemoteVideoModels.refresh(activity.prefsManager)
    capabilityRepository.refreshConfigured()
    // If the purchase-config call fails, it is ignored and nothing is saved.
    LicenseApi.purchaseConfig().getOrNull()?.let {
        activity.prefsManager.saveShowCustomApiConfig(it.showCustomApiConfig)
    }
    // Runs after the optional save and reads the setting back from prefsManager instead of using
    // the fetched value directly.
    activity.prefsManager.applyCustomApiAccess(activity.prefsManager.showCustomApiConfig())
}
