/*
 * Groups one stage's id, display label, description text and vector icon into a single value.
 */
package com.calsatec.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class DramaWorkspaceStage(
    val id: String,
    val label: String,
    val description: String,
    val icon: ImageVector
)
