package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager

// Persists the chosen config as the active one for its kind and mirrors it in the UI state.
internal fun ActivateMediaApiAction(
    currentKind: MediaApiKind,
    prefsManager: PreferencesManager,
    cfg: MediaApiDraft,
    currentVideoId: MutableState<String>,
    currentAudioId: MutableState<String>
) {
    // Any kind other than VIDEO is saved as audio. Video ids are stored under the motion key.
    if (currentKind == MediaApiKind.VIDEO) {
        prefsManager.saveCurrentMotionApiId(cfg.id)
        currentVideoId.value = cfg.id
    } else {
        prefsManager.saveCurrentAudioApiId(cfg.id)
        currentAudioId.value = cfg.id
    }
}
