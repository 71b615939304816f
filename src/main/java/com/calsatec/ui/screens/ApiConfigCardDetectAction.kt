/*
 * Click handler that closes the confirmation dialog, then runs model capability detection in a
 * coroutine on the given scope. Shared state holders carry the progress, message, results and
 * summary back to the UI. The detector's callback writes the progress and message while it runs.
 * The detected ratios and qualities are saved under the config's base URL and selected model, then
 * copied into the manual lists.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ApiConfig
import com.calsatec.model.ModelCapabilityDetector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 关闭确认 Dialog，异步跑探测 */
internal class ApiConfigCardDetectAction(
    private val scope: CoroutineScope,
    private val showDetectConfirm: MutableState<Boolean>,
    private val config: ApiConfig,
    private val prefsManager: PreferencesManager,
    private val isDetecting: MutableState<Boolean>,
    private val detectDone: MutableState<Boolean>,
    private val detectProgress: MutableState<Float>,
    private val detectMsg: MutableState<String>,
    private val manualRatios: MutableState<List<String>>,
    private val manualQualities: MutableState<List<String>>,
    private val detectSummary: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        showDetectConfirm.value = false
        scope.launch {
            // The flags are reset before detection, so a rerun starts at zero progress and not
            // done.
            isDetecting.value = true
            detectDone.value = false
            detectProgress.value = 0f
            detectMsg.value = "准备中…"
            try {
                val result = ModelCapabilityDetector.detect(config) { p, m ->
                    detectProgress.value = p
                    detectMsg.value = m
                }
                prefsManager.saveDetectedCapabilities(
                    config.baseUrl,
                    config.selectedModel,
                    result.supportedRatios,
                    result.supportedQualities
                )
                manualRatios.value = result.supportedRatios
                manualQualities.value = result.supportedQualities
                detectSummary.value = "比例：${result.supportedRatios.joinToString(" ")}\n清晰度：${result.supportedQualities.joinToString(" ")}"
            } catch (e: Exception) {
                detectSummary.value = "探测失败：${e.message}"
            } finally {
                isDetecting.value = false
                detectDone.value = true
            }
        }
    }
}
