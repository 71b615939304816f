/*
 * Serves as a DisposableEffect result. When the effect is disposed, it unregisters the given
 * listener from the manager's shared preferences.
 */
package com.calsatec.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import com.calsatec.data.PreferencesManager

/**
 * 释放时注销偏好设置变化监听
 */
internal class PrefsListenerDisposable(
    private val prefsManager: PreferencesManager,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefsManager.prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
