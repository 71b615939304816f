/*
 * Draws the confirm label of a text button, in green when at least one id is selected and in the
 * tertiary text color otherwise.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.textTertiary

internal class ConfirmButtonContent(
    private val selectedIds: MutableState<Set<String>>
) : Function3<RowScope, Composer, Int, Unit> {
  @Composable
  override fun invoke(
    `$this$TextButton`: RowScope,
    `$composer`: Composer,
    `$changed`: Int
  ) {
    // When the change flags masked with 0x51 equal 16 and the composer allows skipping, the whole
    // group is skipped and the previous label stays.
    if ((`$changed` and 0x51) == 16 && `$composer`.skipping) {
        `$composer`.skipToGroupEnd()
    } else {
        if (isTraceInProgress()) {
            traceEventStart(1138774460, `$changed`, -1,
                "com.calsatec.ui.screens.GeneratedVideoHistoryPickerDialog.<anonymous>.<anonymous> (VideoCenterScreen.kt:8731)")
        }
        // Reading selectedIds.value here ties this content to that state, so changing the
        // selection recomposes the label with the new color.
        val enabled: Boolean = selectedIds.value.isNotEmpty()
        Text(
            text = "确定",
            color = if (enabled) accentGreen else textTertiary
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
  }
}
