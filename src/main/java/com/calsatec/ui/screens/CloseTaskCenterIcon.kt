/*
 * Supplies a composable that draws the filled Close icon tinted textPrimary, with a content
 * description that accessibility services can read.
 */
package com.calsatec.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.calsatec.ui.theme.textPrimary

internal object CloseTaskCenterIcon {
    /**
     * It has no receiver scope, so any plain composable slot accepts it.
     */
    @JvmField
    val Content: @Composable () -> Unit = {
        // Icon
        Icon(imageVector = Icons.Filled.Close, contentDescription = "关闭任务中心", tint = textPrimary)
    }
}
