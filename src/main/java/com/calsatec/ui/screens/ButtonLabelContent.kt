/*
 * Chooses the bold text of a button inside a Row from four shared flags, read at composition so
 * the label follows the current mode.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

private class ButtonLabelContent(
    private val submitting: MutableState<Boolean>,
    private val registerMode: MutableState<Boolean>,
    private val verificationEnabled: MutableState<Boolean>,
    private val resetMode: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = when {
                submitting.value -> "请稍候"
                registerMode.value && verificationEnabled.value -> "验证邮箱并注册"
                registerMode.value -> "创建账号"
                resetMode.value -> "确认重置密码"
                else -> "登录"
            },
            fontWeight = FontWeight.Bold,
        )
    }
}
