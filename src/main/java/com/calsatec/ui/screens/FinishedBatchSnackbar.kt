/*
 * Shows one snackbar message chosen by a finished batch's status string.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.SnackbarHostState
import com.calsatec.model.VideoGenerationBatch

suspend fun showFinishedBatchSnackbar(
    snackbar: SnackbarHostState,
    finishedBatch: VideoGenerationBatch
) {
    // showSnackbar suspends until the snackbar is dismissed. Any status other than "completed" or
    // "partial" gets the fallback message.
    snackbar.showSnackbar(
        when (finishedBatch.status) {
            "completed" -> "视频生成完成"
            "partial" -> "视频部分完成，请在生成历史中查看"
            else -> "视频生成未完成，请在生成历史中查看详情"
        }
    )
}
