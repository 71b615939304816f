package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.MotionApiConfig
import java.util.UUID

/**
 * Save of the motion config edit dialog (MotionApiConfigEditDialogBody): with a name, base URL and
 * key it reports the config (an edit keeps its id), otherwise it shows the message in the dialog.
 */
internal fun MotionApiConfigEditDialogSave(
    onSave: (MotionApiConfig) -> Unit,
    existingConfig: MotionApiConfig?,
    name: MutableState<String>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    errorMsg: MutableState<String>,
    provider: MutableState<String>,
    selectedModel: MutableState<String>,
    modelList: MutableState<List<String>>,
) {
    if (name.value.isBlank() || baseUrl.value.isBlank() || apiKey.value.isBlank()) {
        errorMsg.value = "请填写名称、服务地址和服务密钥"
        return
    }
    onSave(
        (existingConfig ?: MotionApiConfig(id = UUID.randomUUID().toString())).copy(
            name = name.value,
            baseUrl = baseUrl.value,
            apiKey = apiKey.value,
            provider = provider.value,
            selectedModel = selectedModel.value,
            availableModels = modelList.value
        )
    )
}
