/*
 * Cleanup for a Compose disposable effect: on disposal it unregisters the preference-change
 * listener and cancels refresh runnables still queued on the main handler.
 */
package com.calsatec.ui.screens

import android.content.SharedPreferences
import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import com.calsatec.data.PreferencesManager

class PreferenceListenerDisposer(
    private val prefsManager: PreferencesManager,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val mainHandler: Handler,
    private val refreshTasks: Runnable,
    private val refreshHistory: Runnable,
) : DisposableEffectResult {
    override fun dispose() {
        prefsManager.prefs
            .unregisterOnSharedPreferenceChangeListener(listener)
        // Removing pending callbacks stops queued refreshes from running after disposal.
        mainHandler.removeCallbacks(refreshTasks)
        mainHandler.removeCallbacks(refreshHistory)
    }
}
