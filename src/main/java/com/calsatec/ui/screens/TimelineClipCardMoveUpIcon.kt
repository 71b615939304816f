/*
 * Draws the 17 dp up-arrow icon, dimmed when the item is already first.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

@Composable
internal fun TimelineClipCardMoveUpIcon(index: Int) {
    // Index 0 gets the tertiary color at 0.3 alpha, and any positive index gets the normal tint,
    // so no total is needed.
    Icon(
        Icons.Filled.KeyboardArrowUp,
        "上移",
        Modifier.size(17.dp),
        tint = if (index > 0) textSecondary else textTertiary.copy(0.3f)
    )
}
