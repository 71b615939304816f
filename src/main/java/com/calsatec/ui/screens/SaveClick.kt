/*
 * Click handler that checks the form fields and passes a built configuration to the save callback.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.MotionApiConfig
import java.util.UUID

class SaveClick(
    private val onSave: (MotionApiConfig) -> Unit,
    private val existingConfig: MotionApiConfig?,
    private val name: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val errorMsg: MutableState<String>,
    private val provider: MutableState<String>,
    private val selectedModel: MutableState<String>,
    private val modelList: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
                // Name, address and key must be non-blank; otherwise an error message is set and
                // onSave is not called. Provider and model may still be empty.
                if (name.value.isBlank() || baseUrl.value.isBlank() || apiKey.value.isBlank()) { errorMsg.value = "请填写名称、服务地址和服务密钥"; return }
                // Reusing the existing id means an edit keeps that config's identity; a new config
                // gets a random UUID.
                onSave(MotionApiConfig(
                    id = existingConfig?.id ?: UUID.randomUUID().toString(),
                    name = name.value, baseUrl = baseUrl.value, apiKey = apiKey.value,
                    provider = provider.value, selectedModel = selectedModel.value,
                    availableModels = modelList.value
                ))
            }
}
