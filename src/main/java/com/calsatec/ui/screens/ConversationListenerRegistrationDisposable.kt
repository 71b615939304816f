/*
 * Unregisters the listener on disposal, like ConversationListenerDisposable. The class is declared
 * private, so only code in this file can construct it.
 */
package com.calsatec.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import com.calsatec.data.PreferencesManager

private class ConversationListenerRegistrationDisposable(
    private val prefsManager: PreferencesManager,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefsManager.unregisterChatConversationChangeListener(listener)
    }
}
