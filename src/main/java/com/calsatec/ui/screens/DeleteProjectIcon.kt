/*
 * Supplies a red 20dp delete-project icon as one shared composable lambda; 删除项目 is what screen
 * readers announce.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.ui.theme.accentRed

internal object DeleteProjectIcon {
    @JvmField
    val Content: @Composable () -> Unit = {
        // Icon
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = "删除项目",
            modifier = Modifier.size(20.dp),
            tint = accentRed,
        )
    }
}
