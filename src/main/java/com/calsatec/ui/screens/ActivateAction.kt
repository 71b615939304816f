/*
 * Bundles everything the activation handler needs into a no-argument function object, so a button
 * can start activation without building a lambda.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope

internal class ActivateAction(
    private val scope: CoroutineScope,
    private val activationCode: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val isActivating: MutableState<Boolean>,
    private val context: Context,
    private val prefsManager: PreferencesManager,
    private val onActivationSuccess: () -> Unit,
) : () -> Unit {
    /**
     * Each call passes the same captured MutableState references, so handleActivation works on the
     * screen's live state.
     */
    override fun invoke() {
        handleActivation(scope, activationCode, errorMessage, isActivating, context, prefsManager, onActivationSuccess)
    }
}
