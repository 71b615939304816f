/*
 * A paste-button callback that hands the context and the shared activation-code state to
 * handlePaste.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal class PasteActivationCodeAction(
    private val context: Context,
    private val activationCode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        handlePaste(context, activationCode)
    }
}
