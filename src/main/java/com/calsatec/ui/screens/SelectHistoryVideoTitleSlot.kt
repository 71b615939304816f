/*
 * Supplies the bold textPrimary title "选择生成历史视频" (select a generated history video) for a slot
 * that takes a parameterless composable.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.calsatec.ui.theme.textPrimary

internal object SelectHistoryVideoTitleSlot {
    @JvmField
    val selectHistoryVideoTitle: @Composable () -> Unit = {
        Text("选择生成历史视频", color = textPrimary, fontWeight = FontWeight.Bold)
    }
}
