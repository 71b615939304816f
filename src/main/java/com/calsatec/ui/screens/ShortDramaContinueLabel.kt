package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.calsatec.ui.theme.purple700

internal class ShortDramaContinueLabel(
    private val pendingStoryboardMode: MutableState<StoryboardGenerationMode>
) {
    // Confirm button label, depending on whether the pending action is an AI analysis or a generation.
    @Composable
    operator fun RowScope.invoke() {
        // Any mode other than AI_ANALYSIS gets the generation label.
        Text(
            if (getPendingStoryboardMode(pendingStoryboardMode) == StoryboardGenerationMode.AI_ANALYSIS) "继续分析" else "继续生成",
            color = purple700,
            fontWeight = FontWeight.Bold
        )
    }
}
