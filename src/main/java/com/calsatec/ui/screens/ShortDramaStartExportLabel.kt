/*
 * Draws the start-export button label, in purple when the output preflight reports ready and in
 * the tertiary text color otherwise.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textTertiary

internal class ShortDramaStartExportLabel(
    private val preflight: OutputPreflight
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        Text(
            "开始导出",
            color = if (preflight.ready) purple700 else textTertiary
        )
    }

}
