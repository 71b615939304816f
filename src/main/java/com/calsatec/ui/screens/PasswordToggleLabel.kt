/*
 * Builds a composable label that reads 隐藏 (hide) while the password is visible and 显示 (show) while
 * hidden, in bold 11sp accent text, rechecking the flag each time it composes.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal fun PasswordToggleLabel(passwordVisible: MutableState<Boolean>): @Composable () -> Unit = {
    Text(
        text = if (isPasswordVisible(passwordVisible)) "隐藏" else "显示",
        color = MistAccent,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
