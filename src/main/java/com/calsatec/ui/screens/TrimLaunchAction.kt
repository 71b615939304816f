/*
 * Wraps a trim request as a no-argument function, so it can serve directly as a click handler.
 * Each call checks the current duration and range and, if they are usable, launches
 * trimVideoWithTimeout in the given scope without waiting for it.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

// ── 辅助组件 ──────────────────────────────────────────────────────────────────

internal class TrimLaunchAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val durationMs: MutableState<Long>,
    private val trimEndMs: MutableState<Long>,
    private val trimStartMs: MutableState<Long>,
    private val context: Context,
    private val onTrimmed: (Uri) -> Unit,
    private val isTrimming: MutableState<Boolean>,
    private val trimError: MutableState<String>,
    private val sourceUri: Uri
) : () -> Unit {
    override fun invoke() {
        // Values are read at call time. Nothing runs when the duration is still 0 or the range is
        // empty or reversed, for example start 3000 with end 3000.
        if (durationMs.value > 0 && trimEndMs.value > trimStartMs.value) {
            // The state holders themselves, not their values, go to trimVideoWithTimeout, which
            // can then report progress and errors back.
            scope.launch {
                trimVideoWithTimeout(
                    context = context,
                    sourceUri = sourceUri,
                    trimStartMs = trimStartMs,
                    trimEndMs = trimEndMs,
                    onTrimmed = onTrimmed,
                    isTrimming = isTrimming,
                    trimError = trimError
                )
            }
        }
    }
}
