/*
 * Renders a request's payload as small secondary-colored text; a null request or a blank payload
 * shows a prompt to configure and enable the cloud audio service instead.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calsatec.data.AudioSpeechRequestPreview
import com.calsatec.ui.theme.textSecondary

@Composable
internal fun SingleLineRequestPreviewText(request: AudioSpeechRequestPreview?) {
    Text(
        text = request?.payload.orEmpty().ifBlank { "请先配置并启用云端音频服务" },
        color = textSecondary,
        fontSize = 10.sp
    )
}
