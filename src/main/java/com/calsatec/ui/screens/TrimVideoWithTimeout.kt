/*
 * Runs trimVideoFile under a 180-second limit with isTrimming raised, then either toasts and
 * passes the result Uri to onTrimmed or sets trimError on a null result or timeout.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun trimVideoWithTimeout(
    context: Context,
    onTrimmed: (Uri) -> Unit,
    isTrimming: MutableState<Boolean>,
    trimError: MutableState<String>,
    sourceUri: Uri,
    trimStartMs: MutableState<Long>,
    trimEndMs: MutableState<Long>
) {
    isTrimming.value = true
    trimError.value = ""
    // The trim bounds are read once, when the work starts.
    val result = withTimeoutOrNull(180_000L) {
        trimVideoFile(context, sourceUri, trimStartMs.value, trimEndMs.value)
    }
    isTrimming.value = false
    if (result != null) {
        Toast.makeText(context, "视频裁剪完成", Toast.LENGTH_SHORT).show()
        onTrimmed(result)
    } else {
        trimError.value = "视频裁剪失败或处理超时，请更换视频后重试"
    }
}
