/*
 * Cleanup for a DisposableEffect that unregisters a conversation-change listener from
 * PreferencesManager. The listener passed here must be the same instance that was registered.
 */
package com.calsatec.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import com.calsatec.data.PreferencesManager

internal class ConversationListenerDisposable(
    private val prefsManager: PreferencesManager,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefsManager.unregisterChatConversationChangeListener(listener)
    }
}
