/*
 * Packages everything the top-level submit function needs into one no-argument callback, so it can
 * be passed where a () -> Unit is expected. Each call of invoke hands the same references to
 * submit, in constructor order, and returns nothing itself.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.calsatec.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope

/**
 * invitationLoading and invitationError are plain values fixed when this object is built, so a
 * later change is not seen unless a new instance is made; every MutableState field is a shared
 * holder whose value is whatever it holds at the moment it is read.
 */
private class SubmitAction(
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
