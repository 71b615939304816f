/*
 * Checks the required form fields and, if they are filled, builds an ApiConfig from the current
 * state values and passes it to onSave.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ApiConfig
import com.calsatec.model.DiscoveredModelInfo
import java.util.UUID

internal class SaveApiConfigAction(
    private val onSave: (ApiConfig) -> Unit,
    private val existingConfig: ApiConfig?,
    private val defaultType: String,
    private val name: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val protocol: MutableState<String>,
    private val modelList: MutableState<List<String>>,
    private val selectedModel: MutableState<String>,
    private val modelDetails: MutableState<List<DiscoveredModelInfo>>,
) : () -> Unit {
    override fun invoke() {
        // If a required field is blank, only errorMessage is set and onSave is not called. A
        // successful save does not clear an earlier error.
        if (name.value.isBlank() || baseUrl.value.isBlank() || apiKey.value.isBlank()) {
            errorMessage.value = "请填写所有必填项"
            return
        }
        // When editing, the existing id is kept so the save replaces that config. A new config
        // gets a random UUID. The type always comes from defaultType, even when editing.
        onSave(
            ApiConfig(
                id = existingConfig?.id ?: UUID.randomUUID().toString(),
                name = name.value,
                baseUrl = baseUrl.value,
                apiKey = apiKey.value,
                protocol = protocol.value,
                type = defaultType,
                modelList = modelList.value,
                selectedModel = selectedModel.value,
                modelDetails = modelDetails.value
            )
        )
    }
}
