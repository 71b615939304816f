/*
 * Runs an API connection test in the given coroutine scope and reports through two states. The
 * testing flag is true while the test runs, and the result text is cleared when it starts.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.ApiClient
import com.calsatec.model.ApiConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConnectionTestLauncher(
    private val scope: CoroutineScope,
    private val config: ApiConfig,
    private val isTestingState: MutableState<Boolean>,
    private val testResultState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            isTestingState.value = true
            testResultState.value = ""
            try {
                // The model tried is the selected model if it is not blank, then the first listed
                // model, then a fixed fallback name.
                val model = config.selectedModel.ifBlank {
                    config.modelList.firstOrNull() ?: "gpt-3.5-turbo"
                }
                val result = ApiClient.testConnection(config.baseUrl, config.apiKey, model)
                // Any result starting with "OK:" counts as success; any other result is shown with
                // a leading "FAIL: " removed.
                testResultState.value = if (result.startsWith("OK:")) {
                    "✅ 连接成功"
                } else {
                    "❌ ${result.removePrefix("FAIL: ")}"
                }
            } catch (e: Exception) {
                testResultState.value = "❌ ${e.message ?: "网络异常"}"
            } finally {
                // Runs on success and on exception, so the testing flag is always reset.
                isTestingState.value = false
            }
        }
    }
}
