/*
 * Wraps the top-level submit function as a () -> Unit, so it can be passed where a no-argument
 * callback such as a click handler is expected. invoke forwards each constructor field to submit
 * unchanged and in declaration order, adding no checks of its own.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.calsatec.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope

private class SubmitButtonAction(
    private val invitationLoading: Boolean,
    private val invitationError: String,
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val submitting: MutableState<Boolean>,
    private val registerMode: MutableState<Boolean>,
    private val inviteChecking: MutableState<Boolean>,
    private val inviteFailure: MutableState<String>,
    private val message: MutableState<String>,
    private val successMessage: MutableState<Boolean>,
    private val resetMode: MutableState<Boolean>,
    private val verificationEnabled: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val code: MutableState<String>,
    private val displayName: MutableState<String>,
    private val prefsManager: PreferencesManager,
    private val inviteCode: MutableState<String>,
    private val inviteToken: MutableState<String>,
    private val onAuthenticated: () -> Unit,
    private val rememberLogin: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The two leading arguments are snapshots: invitationLoading and invitationError are a
        // Boolean and a String captured at construction, so they never change for this instance.
        // The MutableState arguments are passed as holders rather than values, so submit sees
        // their latest contents and any write it makes lands in the same shared state.
        submit(
            invitationLoading,
            invitationError,
            focus,
            scope,
            submitting,
            registerMode,
            inviteChecking,
            inviteFailure,
            message,
            successMessage,
            resetMode,
            verificationEnabled,
            email,
            password,
            code,
            displayName,
            prefsManager,
            inviteCode,
            inviteToken,
            onAuthenticated,
            rememberLogin,
        )
    }
}
