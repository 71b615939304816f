/*
 * Draws the confirm-generation text label inside a row, with its color chosen from the preflight
 * result and the pending shot list.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsatec.model.StoryboardShot
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.TextTertiary

private class ConfirmGenerateLabel(
    private val generationPreflight: GenerationPreflight,
    private val pendingGenerationShots: List<StoryboardShot>
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            "确认生成",
            color = if (generationPreflight.ready && pendingGenerationShots.isNotEmpty()) Purple700 else TextTertiary
        )
    }
}
