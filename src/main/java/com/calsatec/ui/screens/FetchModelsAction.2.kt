/*
 * Click handler that launches a coroutine to load the model list for a media API config and writes
 * the results back into shared Compose state. The video kind goes through
 * MotionTransferProtocol.fetchModels, and other kinds go through UniversalModelDiscovery.fetchAll
 * with the kind's model type. Both branches yield an ok flag and a payload: the model list on
 * success, the error otherwise.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.MotionTransferProtocol
import com.calsatec.data.UniversalModelDiscovery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class FetchModelsAction(
    private val scope: CoroutineScope,
    private val kind: MediaApiKind,
    private val isFetching: MutableState<Boolean>,
    private val fetchMsg: MutableState<String>,
    private val unclassifiedModels: MutableState<Set<String>>,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val provider: MutableState<String>,
    private val modelList: MutableState<List<String>>,
    private val selectedModel: MutableState<String>
) : () -> Unit {
    override fun invoke() {
            scope.launch {
                isFetching.value = true; fetchMsg.value = ""
                val (ok, payload) = if (kind == MediaApiKind.VIDEO) {
                    // Video discovery returns no unclassified set, so the previous run's entries
                    // are cleared to keep the count suffix accurate.
                    unclassifiedModels.value = emptySet()
                    MotionTransferProtocol.fetchModels(baseUrl.value, apiKey.value, provider.value)
                } else {
                    val r = UniversalModelDiscovery.fetchAll(baseUrl.value, apiKey.value, kind.modelType)
                    // Unclassified models are offered in the list too
                    val merged = (r.models + r.unclassifiedModels).distinct()
                    unclassifiedModels.value = r.unclassifiedModels.toSet()
                    if (r.success) true to merged else false to r.error
                }
                isFetching.value = false
                if (ok) {
                    @Suppress("UNCHECKED_CAST")
                    val models = payload as List<String>
                    modelList.value = models
                    // A selection missing from the new list is reset to empty, so the form never
                    // keeps a model that was not returned.
                    if (selectedModel.value !in modelList.value) selectedModel.value = ""
                    val msg = buildString {
                        append("获取到 ${modelList.value.size} 个${kind.title}模型")
                        // For example, 10 models with 3 unclassified yields the count 10 followed
                        // by a suffix of 3.
                        if (unclassifiedModels.value.isNotEmpty()) append("（含 ${unclassifiedModels.value.size} 个未分类）")
                    }
                    fetchMsg.value = msg
                } else {
                    fetchMsg.value = "获取失败: $payload"
                }
            }

    }
}
