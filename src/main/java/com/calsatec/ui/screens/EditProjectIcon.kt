/*
 * Supplies one fixed composable that draws the filled edit icon at 20dp, tinted with the theme's
 * textPrimary colour.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.ui.theme.textPrimary

internal object EditProjectIcon {
    /**
     * It takes no receiver scope, so it fits any composable slot, and the content description
     * gives accessibility services a spoken label for the icon.
     */
    val Content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = "编辑项目",
            modifier = Modifier.size(20.dp),
            tint = textPrimary
        )
    }
}
