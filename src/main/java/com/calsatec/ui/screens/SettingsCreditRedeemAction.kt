/*
 * Runs one redeem attempt in the given scope and shows its progress through the shared submitting
 * flag.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsCreditRedeemAction(
    private val scope: CoroutineScope,
    private val onRedeem: suspend (String) -> String,
    private val submitting: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val errorMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            submitting.value = true
            // The code is trimmed before it is sent. Whatever string onRedeem returns is stored as
            // the error message.
            errorMessage.value = onRedeem(code.value.trim())
            submitting.value = false
        }
    }
}
