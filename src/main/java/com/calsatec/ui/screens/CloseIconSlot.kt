/*
 * Supplies a close icon tinted textSecondary, with "关闭" (close) as its content description for
 * accessibility services.
 */
package com.calsatec.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.calsatec.ui.theme.textSecondary

internal object CloseIconSlot {
    @JvmField
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "关闭", tint = textSecondary)
    }
}
