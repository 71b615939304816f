/*
 * Draws the 17 dp down-arrow icon, dimmed when the item is already last.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

@Composable
internal fun TimelineClipCardMoveDownIcon(index: Int, total: Int) {
    // With total 5, indices 0 to 3 use the normal tint, and index 4 gets the tertiary color at 0.3
    // alpha.
    Icon(
        Icons.Filled.KeyboardArrowDown,
        "下移",
        Modifier.size(17.dp),
        tint = if (index < total - 1) textSecondary else textTertiary.copy(0.3f)
    )
}
