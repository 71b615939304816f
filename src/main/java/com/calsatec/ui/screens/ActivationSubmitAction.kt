/*
 * A keyboard action handler for the activation-code field: when the IME action fires, it drops
 * focus from the field and then runs the same activation path as the activate button.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.calsatec.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope

internal class ActivationSubmitAction(
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val activationCode: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val isActivating: MutableState<Boolean>,
    private val context: Context,
    private val prefsManager: PreferencesManager,
    private val onActivationSuccess: () -> Unit,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(keyboardScope: KeyboardActionScope) {
        // Clearing focus first takes focus off the field, which dismisses the soft keyboard. Then
        // the shared handler runs with the same state the button path uses.
        focusManager.clearFocus()
        handleActivation(scope, activationCode, errorMessage, isActivating, context, prefsManager, onActivationSuccess)
    }
}
