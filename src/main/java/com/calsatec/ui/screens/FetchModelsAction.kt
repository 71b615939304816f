/*
 * Starts or cancels a background fetch of the model list from the configured service and publishes
 * the outcome through shared Compose states. Each call either cancels the running job or checks
 * the URL and key, then launches a coroutine in the given scope. That coroutine reads the manual
 * categories saved for the URL, calls ApiClient.fetchAllModels with a callback that keeps the
 * status text current, and writes the model lists, the selection, the status and the error.
 * isFetching and modelFetchJob are set during the run and cleared in finally, and the next call
 * reads them to choose between starting and cancelling.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.ApiClient
import com.calsatec.data.PreferencesManager
import com.calsatec.model.DiscoveredModelInfo

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class FetchModelsAction(
    private val scope: CoroutineScope,
    private val isFetching: MutableState<Boolean>,
    private val modelFetchStatus: MutableState<String>,
    private val modelFetchJob: MutableState<Job?>,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val defaultType: String,
    private val prefsManager: PreferencesManager,
    private val modelList: MutableState<List<String>>,
    private val modelDetails: MutableState<List<DiscoveredModelInfo>>,
    private val unclassifiedDetails: MutableState<List<DiscoveredModelInfo>>,
    private val selectedModel: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Pressing again while a fetch is running cancels it
        if (isFetching.value) {
            modelFetchStatus.value = "正在取消模型获取..."
            // Cancelling only requests a stop; isFetching stays true until the coroutine's catch
            // and finally run, so further presses during that time just cancel again.
            modelFetchJob.value?.cancel()
            return
        }
        // This check runs before anything is launched, so blank fields leave the job and the
        // fetching flag untouched.
        if (baseUrl.value.isBlank() || apiKey.value.isBlank()) {
            errorMessage.value = "请先填写服务地址和服务密钥"
            return
        }
        modelFetchJob.value = scope.launch {
            isFetching.value = true
            errorMessage.value = ""
            modelFetchStatus.value = "正在连接云端模型服务..."
            try {
                // Manual categories are stored per base URL and passed into the fetch so they can
                // take part in classifying models.
                val manualCategories = prefsManager.getManualModelCategories(baseUrl.value)
                val result = ApiClient.fetchAllModels(baseUrl.value, apiKey.value, defaultType, manualCategories) { progress ->
                    modelFetchStatus.value = "${progress.message} · 第 ${progress.page} 页"
                }
                if (result.success) {
                    // With no classified models, both lists are cleared but the unclassified ones
                    // are kept so types can be assigned to them below.
                    if (result.models.isEmpty()) {
                        modelList.value = emptyList()
                        modelDetails.value = emptyList()
                        unclassifiedDetails.value = result.unclassifiedDetails
                        modelFetchStatus.value = if (unclassifiedDetails.value.isNotEmpty()) {
                            "当前分类 0 个 · 未分类 ${unclassifiedDetails.value.size} 个"
                        } else {
                            "云端返回 0 个模型"
                        }
                        errorMessage.value = if (unclassifiedDetails.value.isNotEmpty()) {
                            "请在下方为未分类模型设置类型"
                        } else {
                            "未获取到模型，可使用下方手动添加"
                        }
                    } else {
                        // Duplicate ids are removed, so the status counts the deduplicated size:
                        // ["a","a","b"] reports 2 models.
                        modelList.value = result.models.distinct()
                        modelDetails.value = result.modelDetails
                        unclassifiedDetails.value = result.unclassifiedDetails
                        // A selection that is missing from the new list is cleared.
                        if (selectedModel.value !in modelList.value) {
                            selectedModel.value = ""
                        }
                        modelFetchStatus.value = buildString {
                            append("获取完成：共 ${modelList.value.size} 个模型，${result.pages} 页")
                            if (result.responseFormat.isNotBlank()) append(" · ${result.responseFormat}")
                            if (result.unclassifiedCount > 0) append(" · 未分类 ${result.unclassifiedCount} 个")
                            if (result.partial) append(" · 部分结果")
                        }
                        // A partial result keeps the fetched lists and also shows the error.
                        if (result.partial && result.error.isNotBlank()) {
                            errorMessage.value = result.error
                        }
                    }
                } else {
                    modelFetchStatus.value = "模型获取失败"
                    errorMessage.value = "获取失败：${result.error}"
                }
            } catch (e: CancellationException) {
                // Lists are assigned only after the fetch returns, so cancelling keeps the earlier
                // lists and the status reports their count.
                modelFetchStatus.value = if (modelList.value.isEmpty()) "已取消模型获取" else "已取消，保留现有 ${modelList.value.size} 个模型"
            } finally {
                // finally runs after success, failure and cancellation alike, so the next call can
                // start a new fetch.
                isFetching.value = false
                modelFetchJob.value = null
            }
        }
    }
}
