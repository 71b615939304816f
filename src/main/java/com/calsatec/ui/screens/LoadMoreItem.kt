/*
 * Draws a full-width load-more button as a lazy list item. Clicking it raises the shared
 * loaded-count state, and the button stays disabled while the shared busy flag is true.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.calsatec.data.UnifiedAppApi

internal class LoadMoreItem(
    private val busyState: MutableState<Boolean>,
    private val filteredFiles: List<UnifiedAppApi.ChatExportFile>,
    private val loadedCountState: MutableIntState
) {
    @Composable
    fun invoke(item: LazyItemScope, composer: Composer, i: Int) {
        // When the masked flags equal 0x10 and the composer is skipping, the whole group is
        // skipped and nothing is drawn.
        if (i and 0x51 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // This start is paired with the end after the button, and both run only while tracing is
        // active.
        if (isTraceInProgress()) traceEventStart(
            -1514029106,
            i,
            -1,
            "com.calsatec.ui.screens.ChatFileExportDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatFileExportDialog.kt:140)"
        )
        // Each click raises the count by up to 20, capped at the filtered file count; for example,
        // with 95 files a count of 80 becomes 95.
        OutlinedButton(
            onClick = LoadMoreFiles(filteredFiles, loadedCountState),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busyState.value,
            content = fileExportLoadMoreButtonLabel
        )
        if (isTraceInProgress()) traceEventEnd()
    }
}
