/*
 * Adds log lines to a lazy list scope and colours each line by the keywords it contains. When
 * there are no logs, the list gets one placeholder row built from the batch, which may be null.
 * Otherwise it emits one small Text per log line. The instance only adds items to the scope it
 * receives, so it has to be invoked from inside a lazy list's content block.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.ui.theme.AccentGreen
import com.calsatec.ui.theme.AccentRed
import com.calsatec.ui.theme.TextSecondary
import com.calsatec.ui.theme.WarningTextColor

internal class LogListContent(
    private val filteredLogs: List<String>,
    private val batch: VideoGenerationBatch?
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // For an empty list, the items call below adds nothing, so this placeholder is the only
        // row shown.
        if (filteredLogs.isEmpty()) {
            lazyColumn.item {
                EmptyLogPlaceholder(batch = batch)
            }
        }
        lazyColumn.items(filteredLogs.size) { index ->
        
            val log = filteredLogs[index]
            // The branches are tested in order and the first match wins, so a line containing both
            // 失败 and 成功 is shown red. A line that matches no branch uses the secondary text
            // colour.
            val logColor = when {
                log.contains("失败") || log.contains("错误") -> AccentRed
                log.contains("提醒") || log.contains("警告") -> WarningTextColor
                log.contains("成功") || log.contains("完成") -> AccentGreen
                else -> TextSecondary
            }

            Text(
                text = log,
                fontSize = 10.sp,
                color = logColor
            )
        
        }
    }
}
