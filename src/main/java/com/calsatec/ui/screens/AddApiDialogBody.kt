package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ApiConfig
import com.calsatec.model.DiscoveredModelInfo
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.inputBackground
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Body of the add/edit API dialog (inside AddApiDialogContent's card): name, service address and key,
 * the connection test, the model list fetched from the service (FetchModelsAction), a manual model
 * name, the type of unclassified models (CategorySaveAction), and AddApiDialogActions at the bottom.
 */
internal class AddApiDialogBody(
    private val existingConfig: ApiConfig?,
    private val defaultType: String,
    private val name: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val protocol: MutableState<String>,
    private val isTesting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isFetching: MutableState<Boolean>,
    private val modelFetchStatus: MutableState<String>,
    private val modelFetchJob: MutableState<Job?>,
    private val errorMessage: MutableState<String>,
    private val prefsManager: PreferencesManager,
    private val modelList: MutableState<List<String>>,
    private val modelDetails: MutableState<List<DiscoveredModelInfo>>,
    private val unclassifiedDetails: MutableState<List<DiscoveredModelInfo>>,
    private val selectedModel: MutableState<String>,
    private val context: Context,
    private val manualModelInput: MutableState<String>,
    private val modelSearchQuery: MutableState<String>,
    private val pendingCategoryModel: MutableState<DiscoveredModelInfo?>,
    private val onDismiss: () -> Unit,
    private val onSave: (ApiConfig) -> Unit
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth()) {
            Text(
                if (existingConfig != null) "编辑 API 服务" else "添加 API 服务",
                color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 8.dp)
            )
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                ApiField(name, "显示名称", "例如：我的云端服务")
                ApiField(baseUrl, "服务地址", "https://api.example.com/v1", BaseUrlFieldChange(baseUrl))
                ApiField(apiKey, "服务密钥", "sk-xxxxxxxxxxxxxxxx", ApiKeyFieldChange(apiKey))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The test uses the model chosen below, or the first fetched one; its result shows
                    // in the status line above the buttons.
                    OutlinedButton(
                        onClick = ConnectionTestLauncher(
                            scope,
                            ApiConfig(baseUrl = baseUrl.value, apiKey = apiKey.value, selectedModel = selectedModel.value, modelList = modelList.value),
                            isTesting,
                            errorMessage
                        ),
                        enabled = !isTesting.value && baseUrl.value.isNotBlank() && apiKey.value.isNotBlank(),
                        modifier = Modifier.weight(1f)
                    ) { Text(if (isTesting.value) "测试中..." else "测试连接") }
                    // Pressing again while fetching cancels the fetch.
                    OutlinedButton(
                        onClick = FetchModelsAction(scope, isFetching, modelFetchStatus, modelFetchJob, baseUrl, apiKey, errorMessage, defaultType, prefsManager, modelList, modelDetails, unclassifiedDetails, selectedModel),
                        modifier = Modifier.weight(1f)
                    ) { Text(if (isFetching.value) "取消获取" else "获取模型列表") }
                }
                if (modelFetchStatus.value.isNotBlank()) Text(modelFetchStatus.value, color = textSecondary, fontSize = 12.sp)
                if (modelList.value.isNotEmpty()) {
                    ApiField(modelSearchQuery, "搜索模型", "搜索模型...")
                    val query = modelSearchQuery.value.trim()
                    modelList.value.filter { query.isBlank() || it.contains(query, ignoreCase = true) }.forEach { model ->
                        val selected = model == selectedModel.value
                        Text(
                            model,
                            color = if (selected) accentGreen else textPrimary,
                            fontSize = 13.sp,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                                .background(if (selected) accentGreen.copy(alpha = 0.12f) else inputBackground)
                                .clickable(onClick = ModelSelected(model, selectedModel)).padding(horizontal = 12.dp, vertical = 10.dp)
                        )
                    }
                }
                Text("已选：${selectedModel.value.ifBlank { "未选择" }}", color = textTertiary, fontSize = 12.sp)
                // A model the service does not list can be added by name; it joins the list and is selected.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Column(Modifier.weight(1f)) { ApiField(manualModelInput, "手动添加模型", "模型名称") }
                    TextButton(onClick = {
                        val model = manualModelInput.value.trim()
                        if (model.isNotBlank()) {
                            modelList.value = (modelList.value + model).distinct()
                            selectedModel.value = model
                            manualModelInput.value = ""
                        }
                    }) { Text("添加") }
                }
                if (unclassifiedDetails.value.isNotEmpty()) {
                    Text("未分类模型（点击设置类型）", color = textSecondary, fontSize = 12.sp)
                    unclassifiedDetails.value.forEach { info ->
                        Text(info.name, color = textPrimary, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().clickable { pendingCategoryModel.value = info }.padding(vertical = 6.dp))
                        if (pendingCategoryModel.value?.name == info.name) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                listOf("chat" to "对话模型", "image" to "图片模型", "video" to "视频模型", "audio" to "音频模型").forEach { (category, label) ->
                                    TextButton(onClick = CategorySaveAction(prefsManager, info, category, defaultType, label, baseUrl, modelList, modelDetails, unclassifiedDetails, modelFetchStatus, pendingCategoryModel)) { Text(label, fontSize = 11.sp) }
                                }
                            }
                            TextButton(onClick = ClearPendingCategoryModel(pendingCategoryModel)) { Text("取消") }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            AddApiDialogActions(errorMessage, onDismiss, onSave, existingConfig, defaultType, name, baseUrl, apiKey, protocol, modelList, selectedModel, modelDetails)()
        }
    }
}

/** A text field of the add/edit API dialog, with its label and placeholder. */
@Composable
private fun ApiField(state: MutableState<String>, label: String, placeholder: String, onValueChange: (String) -> Unit = { state.value = it }) {
    OutlinedTextField(
        value = state.value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder, color = textTertiary) },
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedTextColor = textPrimary,
            unfocusedTextColor = textPrimary,
            focusedContainerColor = inputBackground,
            unfocusedContainerColor = inputBackground,
            focusedIndicatorColor = purple700,
            unfocusedIndicatorColor = cardBorder,
        )
    )
}
