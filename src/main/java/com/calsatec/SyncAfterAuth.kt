package com.calsatec

import androidx.compose.runtime.MutableState
import com.calsatec.data.AssetLibrarySyncWorker
import com.calsatec.data.CapabilityRepository
import com.calsatec.data.LicenseApi

internal suspend fun syncAfterAuth(activity: MainActivity, capabilityRepository: CapabilityRepository, isAuthenticated: MutableState<Boolean>) {
    // No-op while signed out, so no workers are enqueued.
    if (!isAuthenticated.value) return
    AssetLibrarySyncWorker.enqueue(activity)
    // These join with the issues that bring their classes into the build: the account data sync
    // (UnifiedAppApi, issue 3), the model lists (issue 5).
    // AccountDataSyncWorker.enqueue(activity)
    // RemoteImageModels.refresh(activity.prefsManager)
    // RemoteChatModels.refresh(activity.prefsManager)
    // RemoteVideoModels.refresh(activity.prefsManager)
    capabilityRepository.refreshConfigured()
    // A failed config fetch is ignored.
    LicenseApi.purchaseConfig().getOrNull()?.let {
        activity.prefsManager.saveShowCustomApiConfig(it.showCustomApiConfig)
    }
    // Runs even if purchaseConfig fails, so access follows the previously saved
    // showCustomApiConfig value.
    activity.prefsManager.applyCustomApiAccess(activity.prefsManager.showCustomApiConfig())
}
