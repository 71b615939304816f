/*
 * Click handler that launches a coroutine to fetch the model list for the entered address, key and
 * provider, and writes the outcome into shared Compose state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.MotionTransferProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FetchModelsClick(
    private val scope: CoroutineScope,
    private val isFetching: MutableState<Boolean>,
    private val fetchMsg: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val provider: MutableState<String>,
    private val modelList: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
                scope.launch {
                    // Raises the busy flag and clears any old message before the suspending call.
                    isFetching.value = true; fetchMsg.value = ""
                    val (ok, result) = MotionTransferProtocol.fetchModels(baseUrl.value, apiKey.value, provider.value)
                    // The flag drops before either branch runs, and a failure keeps the previous
                    // model list.
                    isFetching.value = false
                    // On success the second value is the model list, otherwise the error detail
                    @Suppress("UNCHECKED_CAST")
                    if (ok) { modelList.value = result as List<String>; fetchMsg.value = "获取到 ${modelList.value.size} 个模型" }
                    else fetchMsg.value = "失败: $result"
                }
            }
}
