/*
 * Renders a batch's run-button text from the shared running-id set and the batch status.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.calsatec.model.VideoGenerationBatch

internal class RunBatchButtonLabel(
    private val batch: VideoGenerationBatch,
    private val runningBatchIds: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A running id shows in-progress text; otherwise a queued status shows start text, and any
        // other status shows continue.
        Text(if (runningBatchIds.value.contains(batch.id)) "执行中..." else if (batch.status == "queued") "开始" else "继续", fontSize = 11.sp)
    }
}
