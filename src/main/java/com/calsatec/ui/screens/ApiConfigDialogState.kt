/*
 * Thin read and write helpers over the API config dialog's MutableStates, so action classes can
 * change dialog state without holding the composable. Each getter returns the state's value and
 * each setter assigns it, with nothing else happening.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ApiConfig

// Reads and writes of the API config dialog's state, as its actions call them.
internal fun getApiConfigs(state: MutableState<List<ApiConfig>>): List<ApiConfig> = state.value

/**
 * Replaces the whole list in memory only; nothing here writes to preferences.
 */
internal fun setApiConfigs(state: MutableState<List<ApiConfig>>, value: List<ApiConfig>) {
    state.value = value
}

internal fun getCurrentImageApiId(state: MutableState<String?>): String? = state.value

internal fun setCurrentImageApiId(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun getCurrentChatApiId(state: MutableState<String?>): String? = state.value

internal fun setCurrentChatApiId(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setPendingDeleteConfig(state: MutableState<ApiConfig?>, value: ApiConfig?) {
    state.value = value
}

internal fun readErrorMessage(state: MutableState<String>): String = state.value

internal fun setPendingCategoryModel(state: MutableState<com.calsatec.model.DiscoveredModelInfo?>, value: com.calsatec.model.DiscoveredModelInfo?) {
    state.value = value
}

// Writes of the media API edit dialog's fields (EditNameChange, EditBaseUrlChange, EditApiKeyChange,
// ProviderSelect, ProviderMenuSelect).
internal fun setEditDialogName(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setEditDialogBaseUrl(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setEditDialogApiKey(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setEditDialogProvider(state: MutableState<String>, value: String) {
    state.value = value
}
