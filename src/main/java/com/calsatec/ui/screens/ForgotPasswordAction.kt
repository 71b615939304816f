/*
 * Entry point for password reset, run as a no-argument callback: it either opens reset mode or,
 * when verification is off, shows a failure message.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ForgotPasswordAction(
    private val verificationEnabled: MutableState<Boolean>,
    private val resetMode: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val successMessage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Password reset needs email verification; otherwise show an error message instead.
        if (verificationEnabled.value) {
            resetMode.value = true
            message.value = ""
        } else {
            // Marks the message as not a success before setting its text.
            successMessage.value = false
            message.value = "邮箱找回密码服务正在配置中，请稍后再试"
        }
    }
}
