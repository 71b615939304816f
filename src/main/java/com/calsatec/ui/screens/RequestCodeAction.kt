/*
 * Bundles the coroutine scope and every state a code request touches into one no-argument
 * callback; each invocation hands them all to requestCode, which owns the sending flag, cooldown,
 * messages and reset mode.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RequestCodeAction(
    private val scope: CoroutineScope,
    private val sendingCode: MutableState<Boolean>,
    private val cooldown: MutableState<Int>,
    private val email: MutableState<String>,
    private val successMessage: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val resetMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        requestCode(scope, sendingCode, cooldown, email, successMessage, message, resetMode)
    }
}
