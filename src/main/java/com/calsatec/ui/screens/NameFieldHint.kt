/*
 * Composable placeholder for the name field, showing a video-style or an audio-style example name
 * at 13sp.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.textTertiary

private class NameFieldHint(
    private val kind: MediaApiKind
) {
    @Composable
    operator fun invoke() {
        Text(if (kind == MediaApiKind.VIDEO) "例：可灵视频生成" else "例：短剧配音服务", color = textTertiary, fontSize = 13.sp)
    }
}
