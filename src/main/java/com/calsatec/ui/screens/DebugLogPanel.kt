/*
 * Shows the generation status panel: an optional timer for the selected task, then either a
 * placeholder line or a scrolling, colour-coded list of debug log lines. The panel holds no state
 * of its own. The task, log lines and scroll state all come in through the constructor, and the
 * composable extension invoke reads them on each recomposition. Each line's colour comes from
 * keyword tests on its text, with a light and a dark colour per category picked by
 * ThemeState.isLight.
 */
package com.calsatec.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.model.ImageGenerationTask
import com.calsatec.ui.theme.ThemeState
import com.calsatec.ui.theme.textSecondary

/**
 * The caller owns logState, so the scroll position lives outside this panel instance and can be
 * changed from outside it.
 */
internal class DebugLogPanel(
    private val selectedGenerationTask: ImageGenerationTask?,
    private val debugLog: List<String>,
    private val logState: LazyListState,
) {

    @Composable
    fun `AnimatedVisibilityScope`.invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The timer row appears only when a task is selected; with null the spacer comes
            // first.
            selectedGenerationTask?.let { task ->
                ImageGenerationTimerText(task = task, modifier = Modifier.padding(top = 6.dp))
            }

            Spacer(Modifier.height(6.dp))

            // Both branches take a fixed 118.dp height, so the panel keeps the same size when the
            // first log line arrives.
            if (debugLog.isEmpty()) {
                Text("就绪，等待生成...",
                    color = if (ThemeState.isLight) textSecondary else Color(0xFF3A4060),
                    fontSize = 10.sp,
                    modifier = Modifier.height(118.dp).padding(top = 4.dp))
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().height(118.dp),
                    state = logState,
                    verticalArrangement = Arrangement.spacedBy(1.dp)
                ) {
                    // Rows are read by index with no keys, so each row is identified only by its
                    // position in debugLog.
                    items(debugLog.size) { idx ->
                        val log = debugLog[idx]
                        // Colour-code each log line by its content
                        val color = when {
                            // The when branches are tested in order, so a line that matches both a
                            // success and a failure keyword, such as one containing URL: and HTTP
                            // 500, gets the success colour.
                            log.contains("成功") || log.contains("URL:") || log.contains("完成") ->
                                if (ThemeState.isLight) Color(0xFF18794E) else Color(0xFF50FA7B)
                            // The HTTP 4 and HTTP 5 checks match any 4xx or 5xx status text, for
                            // example HTTP 404 or HTTP 503.
                            log.contains("失败") || log.contains("异常") || log.contains("错误") ||
                            log.contains("HTTP 4") || log.contains("HTTP 5") ->
                                if (ThemeState.isLight) Color(0xFFB42318) else Color(0xFFFF5555)
                            log.contains("===") || log.contains("---") ->
                                if (ThemeState.isLight) Color(0xFF526273) else Color(0xFF8BE9FD)
                            log.contains("轮询") ->
                                if (ThemeState.isLight) Color(0xFF8A4B08) else Color(0xFFFFB86C)
                            else -> if (ThemeState.isLight) Color(0xFF344054) else Color(0xFFCDD3DE)
                        }
                        Text(text = log, color = color, fontSize = 10.sp, lineHeight = 13.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
    }
}
