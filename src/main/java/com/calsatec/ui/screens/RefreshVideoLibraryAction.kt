package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope

/**
 * Captures the dialog's state holders once, so the library refresh can be passed around as a plain
 * no-argument callback.
 */
private class RefreshVideoLibraryAction(
    private val scope: CoroutineScope,
    private val prefsManager: PreferencesManager,
    private val library: MutableState<UnifiedAppApi.RemoteVideoLibrary>,
    private val seriesId: MutableState<String>,
    private val episodeId: MutableState<String>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        refreshVideoLibraryDialog(scope, prefsManager, library, seriesId, episodeId, message)
    }
}
