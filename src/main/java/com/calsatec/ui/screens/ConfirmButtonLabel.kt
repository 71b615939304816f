/*
 * Text label for the preflight confirm button.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsatec.model.StoryboardShot
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textTertiary

internal class ConfirmButtonLabel(
    private val preflight: GenerationPreflight,
    private val selectedShots: List<StoryboardShot>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Shown in purple700 only when preflight is ready and at least one shot is selected;
        // otherwise it is greyed with textTertiary.
        Text(
            text = "确认生成",
            color = if (preflight.ready && selectedShots.isNotEmpty()) purple700 else textTertiary
        )
    }
}
