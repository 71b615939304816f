/*
 * Builds the send-code button's row-scoped label, choosing its text from the sending flag and
 * cooldown state each time it composes.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal fun SendButtonLabel(
    sendingCode: MutableState<Boolean>,
    cooldown: MutableState<Int>,
): @Composable RowScope.() -> Unit = {
    Text(
        text = if (isSendingCode(sendingCode)) "发送中" else if (
            cooldownSeconds(
                cooldown
            ) > 0
        ) "${cooldownSeconds(cooldown)}秒" else "获取验证码",
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}
