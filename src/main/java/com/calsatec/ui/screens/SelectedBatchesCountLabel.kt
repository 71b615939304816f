/*
 * Renders the merge-selected button text from the shared merging flag and selection set, so it
 * recomposes when either changes.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class SelectedBatchesCountLabel(
    private val isMergingSelectedBatches: MutableState<Boolean>,
    private val selectedBatchIds: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // While merging, the count is hidden; otherwise three selected ids render the label ending
        // in (3).
        Text(
            if (isMergingSelectedBatches.value) "正在合并所选批次..." else "合并所选批次 (${selectedBatchIds.value.size})",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
