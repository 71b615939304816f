/*
 * Removes one config from both the in-memory list and the persisted store. If it was the current
 * image or chat config, the first remaining config of that type becomes current, or the saved
 * selection is cleared when none is left. The pending delete is cleared last.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ApiConfig

internal class DeleteApiConfigAction(
    private val prefsManager: PreferencesManager,
    private val config: ApiConfig,
    private val apiConfigs: MutableState<List<ApiConfig>>,
    private val currentImageApiId: MutableState<String?>,
    private val currentChatApiId: MutableState<String?>,
    private val pendingDeleteConfig: MutableState<ApiConfig?>,
) : Function0<Unit> {
    override fun invoke() {
        // Matching by id drops every entry with that id, duplicates included.
        val updatedConfigs = getApiConfigs(apiConfigs).filter { it.id != config.id }
        setApiConfigs(apiConfigs, updatedConfigs)
        prefsManager.saveApiConfigs(updatedConfigs)

        // 重新选择
        if (config.type == "image" && getCurrentImageApiId(currentImageApiId) == config.id) {
            val next = updatedConfigs.firstOrNull { it.type == "image" }
            setCurrentImageApiId(currentImageApiId, next?.id)
            if (next != null) prefsManager.saveCurrentImageApiId(next.id)
            else prefsManager.clearCurrentImageApiId()
        }
        if (config.type == "chat" && getCurrentChatApiId(currentChatApiId) == config.id) {
            val next = updatedConfigs.firstOrNull { it.type == "chat" }
            setCurrentChatApiId(currentChatApiId, next?.id)
            if (next != null) prefsManager.saveCurrentChatApiId(next.id)
            else prefsManager.clearCurrentChatApiId()
        }

        // Runs only after the list and selections are saved.
        setPendingDeleteConfig(pendingDeleteConfig, null)
    }
}
