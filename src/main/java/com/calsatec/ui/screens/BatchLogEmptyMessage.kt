/*
 * Shows the empty-state text in a batch's log list, choosing between a no-logs message and a
 * no-match message.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.ui.theme.textTertiary

internal class BatchLogEmptyMessage(
    private val batch: VideoGenerationBatch
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Empty logLines means the batch has no logs at all. Otherwise lines exist, but the
        // current search matched none of them.
        Text(
            text = if (batch.logLines.isEmpty()) "暂无调用日志" else "没有匹配的日志",
            color = textTertiary,
            fontSize = 11.sp
        )
    }
}

/** [LogListContent]'s item when a batch has no log lines. */
@Composable
internal fun LazyItemScope.EmptyLogPlaceholder(batch: VideoGenerationBatch?) {
    // A null batch renders nothing.
    batch?.let { BatchLogEmptyMessage(it).invoke(this) }
}
