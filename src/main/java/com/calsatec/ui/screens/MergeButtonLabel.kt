/*
 * Renders a batch's merge-button text from the shared in-flight id set and the batch's own merge
 * fields.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.calsatec.model.VideoGenerationBatch

internal class MergeButtonLabel(
    private val batch: VideoGenerationBatch,
    private val mergingBatchIds: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // In-progress text wins when this id is being merged here or mergeStatus is processing;
        // otherwise a non-blank mergedVideoPath shows re-merge text, else first-merge text.
        Text(
            if (mergingBatchIds.value.contains(batch.id) || batch.mergeStatus == "processing") "拼接中..." else if (batch.mergedVideoPath.isNotBlank()) "重新拼接" else "拼接本批",
            fontSize = 11.sp
        )
    }
}
