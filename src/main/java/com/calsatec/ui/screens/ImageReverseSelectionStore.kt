/*
 * Chooses which API and model to use for image reverse, remembering the last choice in memory and
 * in preferences. save writes both stores, while saveTask updates only the in-memory cache. get
 * falls back from the saved pair, to an API whose selected model is usable, to the first API's
 * first model.
 */
package com.calsatec.ui.screens

import com.calsatec.data.PreferencesManager

object ImageReverseSelectionStore {
    private var cacheApiId: String = ""
    private var cacheModel: String = ""
    private var cacheAt: Long = 0L

    fun save(prefsManager: PreferencesManager, choice: ImageReverseModelChoice) {
        saveTask(choice.api.id, choice.model)
        prefsManager.saveImageReverseSelection(choice.api.id, choice.model)
    }

    fun saveTask(apiId: String, model: String) {
        cacheApiId = apiId
        cacheModel = model
        cacheAt = System.currentTimeMillis()
    }

    fun get(prefsManager: PreferencesManager): ImageReverseModelChoice? {
        // Unless custom configs are shown, only server-managed chat APIs are candidates.
        val configs = prefsManager.getChatApiConfigs().let { configs ->
            if (prefsManager.showCustomApiConfig()) configs else configs.filter { it.isServerManagedChatApi() }
        }
        val saved = prefsManager.getImageReverseSelection()
        // Preferences win over the cache, which is used only when getImageReverseSelection returns
        // null.
        val apiId = saved?.first ?: cacheApiId
        val model = saved?.second ?: cacheModel
        val exact = configs.firstOrNull { it.id == apiId }?.let { api ->
            if (collectImageReverseModels(api).any { it == model }) ImageReverseModelChoice(api, model) else null
        }
        if (exact != null) return exact

        val selectedModelApi = configs.firstOrNull { api ->
            collectImageReverseModels(api).any { it == api.selectedModel }
        }
        if (selectedModelApi != null) {
            return ImageReverseModelChoice(selectedModelApi, selectedModelApi.selectedModel)
        }

        val firstApi = configs.firstOrNull() ?: return null
        val firstModel = collectImageReverseModels(firstApi).firstOrNull() ?: return null
        return ImageReverseModelChoice(firstApi, firstModel)
    }
}
