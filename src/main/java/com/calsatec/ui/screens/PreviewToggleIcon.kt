/*
 * Shows the preview button's content from a shared Boolean state: a bold white text glyph while
 * previewing, otherwise a filled play-arrow icon at 30 dp.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PreviewToggleIcon(isPreviewingState: MutableState<Boolean>) {
    // Reading the state's value here makes this composable recompose whenever the state is
    // written, so the icon follows each toggle.
    val isPreviewing = isPreviewingState.value
    if (isPreviewing) {
        Text(
            text = "Ⅱ",
            color = Color.White,
            fontSize = 23.sp,
            fontWeight = FontWeight.Bold
        )
    } else {
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = "预览选中片段",
            modifier = Modifier.size(30.dp)
        )
    }
}
