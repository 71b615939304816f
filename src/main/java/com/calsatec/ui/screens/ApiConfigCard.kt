package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ApiConfig
import com.calsatec.model.ModelCapabilityRegistry
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.inputBackground
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

/**
 * One config of the API config dialog (ApiConfigList): name, address and model, with use, test,
 * edit and delete; an image config can also have its capabilities detected (ApiConfigCardDetectAction),
 * after a confirmation since the probe may use the service's quota.
 */
@Composable
internal fun ApiConfigCard(
    config: ApiConfig,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    prefsManager: PreferencesManager,
) {
    val scope = rememberCoroutineScope()
    val isTesting = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf("") }
    val showDetectConfirm = remember { mutableStateOf(false) }
    val isDetecting = remember { mutableStateOf(false) }
    val detectDone = remember { mutableStateOf(false) }
    val detectProgress = remember { mutableFloatStateOf(0f) }
    val detectMsg = remember { mutableStateOf("") }
    val detected = remember(config.baseUrl, config.selectedModel) { prefsManager.getDetectedCapabilities(config.baseUrl, config.selectedModel) }
    val manualRatios = remember(config.baseUrl, config.selectedModel) { mutableStateOf(detected?.first.orEmpty()) }
    val manualQualities = remember(config.baseUrl, config.selectedModel) { mutableStateOf(detected?.second.orEmpty()) }
    val detectSummary = remember { mutableStateOf("") }
    val showManualSetup = remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = if (isSelected) accentGreen.copy(alpha = 0.12f) else inputBackground)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row {
                Text(config.name, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                if (isSelected) Text("使用中", color = accentGreen, fontSize = 12.sp)
            }
            Text(config.baseUrl, color = textTertiary, fontSize = 11.sp)
            Text("模型：${config.selectedModel.ifBlank { "未选择" }}", color = textSecondary, fontSize = 12.sp)
            if (manualRatios.value.isNotEmpty() || manualQualities.value.isNotEmpty()) {
                Text("比例：${manualRatios.value.joinToString(" ")}  清晰度：${manualQualities.value.joinToString(" ")}", color = textTertiary, fontSize = 11.sp)
            }
            if (testResult.value.isNotBlank()) Text(testResult.value, color = if (testResult.value.startsWith("✅")) accentGreen else accentRed, fontSize = 12.sp)
            if (isDetecting.value) {
                LinearProgressIndicator(progress = { detectProgress.floatValue }, modifier = Modifier.fillMaxWidth())
                Text(detectMsg.value, color = textSecondary, fontSize = 11.sp)
            }
            if (detectDone.value) {
                Text(detectSummary.value, color = textSecondary, fontSize = 12.sp)
                TextButton(onClick = ApiConfigCardClearDetectDone(detectDone)) { Text("知道了") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (!isSelected) TextButton(onClick = onSelect) { Text("使用") }
                TextButton(onClick = ConnectionTestLauncher(scope, config, isTesting, testResult), enabled = !isTesting.value) { Text(if (isTesting.value) "测试中..." else "测试") }
                if (config.type == "image") TextButton(onClick = { showDetectConfirm.value = true }, enabled = !isDetecting.value) { Text("检测能力") }
                if (config.type == "image") TextButton(onClick = ShowManualSetupAction(showManualSetup)) { Text("手动设置") }
                TextButton(onClick = onEdit) { Text("编辑") }
                TextButton(onClick = onDelete) { Text("删除", color = accentRed) }
            }
        }
    }
    if (showDetectConfirm.value) {
        AlertDialog(
            onDismissRequest = ApiConfigCardHideConfirm(showDetectConfirm),
            containerColor = darkBackground2,
            title = { Text("检测模型能力", color = textPrimary) },
            text = { Text("将向云端服务发送少量生成请求以检测支持的比例和清晰度，可能消耗额度。", color = textSecondary) },
            confirmButton = {
                TextButton(onClick = ApiConfigCardDetectAction(scope, showDetectConfirm, config, prefsManager, isDetecting, detectDone, detectProgress, detectMsg, manualRatios, manualQualities, detectSummary)) { Text("开始检测") }
            },
            dismissButton = { TextButton(onClick = ApiConfigCardHideConfirm(showDetectConfirm)) { Text("取消") } },
        )
    }
    // 手动设置: the ratios and qualities chosen by hand are stored as the detected ones (SaveDetectedCapabilitiesAction).
    if (showManualSetup.value) {
        Dialog(onDismissRequest = HideManualSetupAction(showManualSetup)) {
            Surface(shape = RoundedCornerShape(20.dp), color = darkBackground2) {
                ImageCapabilityManualDialogContent(
                    config.selectedModel, ModelCapabilityRegistry.ALL_RATIOS, remember { mutableStateOf(manualRatios.value.toSet()) },
                    ModelCapabilityRegistry.ALL_QUALITIES, remember { mutableStateOf(manualQualities.value.toSet()) },
                    HideManualSetupAction(showManualSetup), config.selectedModel.isNotBlank(),
                ) { ratios, qualities ->
                    SaveDetectedCapabilitiesAction(prefsManager, config, mutableStateOf(ratios), ModelCapabilityRegistry.ALL_RATIOS,
                        mutableStateOf(qualities), ModelCapabilityRegistry.ALL_QUALITIES, manualRatios, manualQualities, showManualSetup).invoke()
                }
            }
        }
    }
}

internal fun selectApiConfig(
    currentType: String,
    prefsManager: PreferencesManager,
    config: ApiConfig,
    currentImageApiId: MutableState<String?>,
    currentChatApiId: MutableState<String?>,
): () -> Unit = ApiConfigDialogActivate(currentType, prefsManager, config, currentImageApiId, currentChatApiId)

internal fun editApiConfig(config: ApiConfig, editingConfig: MutableState<ApiConfig?>): () -> Unit = ApiConfigDialogEdit(config, editingConfig)
