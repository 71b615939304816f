/*
 * Provides the icon for the file organise-and-export button as a reusable composable lambda.
 */
package com.calsatec.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.calsatec.ui.theme.textSecondary

/**
 * No size modifier is set, so the icon renders at Material3's default icon size.
 */
internal val fileExportButtonIcon: @Composable (() -> Unit) = { ->
    Icon(
                imageVector = Icons.Filled.FolderZip,
                contentDescription = "整理与导出",
                tint = textSecondary
            )
}
