/*
 * Shows three small lines for the cloud speech setup: service name, selected model and preferred
 * endpoint. Each line has its own fallback label when the value is missing.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calsatec.data.AudioSpeechRequestPreview
import com.calsatec.model.AudioApiConfig
import com.calsatec.ui.theme.textSecondary

internal class SingleLineApiPreview(
    private val api: AudioApiConfig?,
    private val request: AudioSpeechRequestPreview?,
) {
    @Composable
    operator fun invoke() {
        // A null api and a whitespace-only name show the same fallback label, because null becomes
        // blank before ifBlank checks it.
        Text(
            text = "云端服务：${api?.name.orEmpty().ifBlank { "未配置" }}",
            color = textSecondary,
            fontSize = 11.sp,
        )
        Text(
            text = "模型：${api?.selectedModel.orEmpty().ifBlank { "未选择" }}",
            color = textSecondary,
            fontSize = 11.sp,
        )
        // A null request also falls back here, and this row uses a smaller 10sp font.
        Text(
            text = "优先接口：${request?.endpoint.orEmpty().ifBlank { "不可用" }}",
            color = textSecondary,
            fontSize = 10.sp,
        )
    }
}
