package com.calsatec.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calsatec.model.ApiConfig
import com.calsatec.model.ChatConversation
import com.calsatec.model.DramaAnalysisPromptTemplate
import com.calsatec.model.MotionApiConfig
import java.util.UUID

// This file is an excerpt of PreferencesManager, the class that keeps the app's settings in shared
// preferences. It holds the image, chat and video model selection, favourites and notes, and the
// drama analysis prompt templates. The members used here but declared in other parts are:
//   private fun accountStorageKey(baseKey: String): String
//   fun getApiConfigs(): List<ApiConfig>
//   fun getChatConversations(): List<ChatConversation>
//   fun getCurrentChatConversationId(): String?
//   fun getMotionApiConfigs(): List<MotionApiConfig>
//   fun getCurrentMotionApi(): MotionApiConfig?
class PreferencesManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object
    
    fun getImageApiConfigs(): List<ApiConfig> {
        return getApiConfigs().filter { it.type == "image" }
    }
    
    fun getChatApiConfigs(): List<ApiConfig> {
        return getApiConfigs().filter { it.type == "chat" }
    }
    
    fun saveCurrentImageApiId(id: String) {
        prefs.edit().putString("current_image_api", id).apply()
    }
    
    fun getCurrentImageApiId(): String? {
        return prefs.getString("current_image_api", null)
    }
    
    fun clearCurrentImageApiId() {
        prefs.edit().remove("current_image_api").apply()
    }

    fun saveDefaultImageModel(apiId: String, model: String) {
        saveDefaultModel("default_image_model", apiId, model)
    }

    fun getDefaultImageModel(): Pair<String, String>? {
        return getDefaultModel("default_image_model")
    }

    fun clearDefaultImageModel() {
        clearDefaultModel("default_image_model")
    }

    fun saveDefaultChatModel(apiId: String, model: String) {
        saveDefaultModel("default_chat_model", apiId, model)
    }

    fun getDefaultChatModel(): Pair<String, String>? {
        return getDefaultModel("default_chat_model")
    }

    fun clearDefaultChatModel() {
        clearDefaultModel("default_chat_model")
    }

    fun saveDefaultVideoModel(apiId: String, model: String) {
        saveDefaultModel("default_video_model", apiId, model)
    }

    fun getDefaultVideoModel(): Pair<String, String>? {
        return getDefaultModel("default_video_model")
    }

    fun clearDefaultVideoModel() {
        clearDefaultModel("default_video_model")
    }
    /**
     * Returns an empty string when nothing has been saved for this kind under the current account.
     */
    fun getChatGenerationModel(kind: String): String = prefs.getString(accountStorageKey("chat_generation_model_$kind"), "").orEmpty()

    fun saveChatGenerationModels(image: String, video: String) {
        // Both kinds are written in one edit, so they are applied together.
        prefs.edit()
            .putString(accountStorageKey("chat_generation_model_image"), image)
            .putString(accountStorageKey("chat_generation_model_video"), video)
            .apply()
    }


    fun preferredImageApi(): ApiConfig? {
        val pair = getDefaultImageModel() ?: return getCurrentImageApi()
        val api = getImageApiConfigs().find { api ->
            api.id == pair.first &&
                (api.selectedModel == pair.second || api.availableModels.contains(pair.second) || api.modelList.contains(pair.second))
        }
        // A stored default whose api is gone, or that no longer lists the model, is erased here.
        // The next call then goes straight to the current image api.
        if (api == null) clearDefaultImageModel()
        // The copy carries the default model without changing the saved config.
        return api?.copy(selectedModel = pair.second) ?: getCurrentImageApi()
    }

    fun preferredMotionApi(): MotionApiConfig? {
        val pair = getDefaultVideoModel() ?: return getCurrentMotionApi()
        // Motion configs are matched on selectedModel and availableModels only.
        val api = getMotionApiConfigs().find { api ->
            api.id == pair.first && (api.selectedModel == pair.second || api.availableModels.contains(pair.second))
        }
        if (api == null) clearDefaultVideoModel()
        return api?.copy(selectedModel = pair.second) ?: getCurrentMotionApi()
    }

    private fun clearDefaultModel(key: String) {
        prefs.edit()
            .remove(accountStorageKey("${key}_api"))
            .remove(accountStorageKey("${key}_name"))
            .apply()
    }

    private fun saveDefaultModel(key: String, apiId: String, model: String) {
        prefs.edit()
            .putString(accountStorageKey("${key}_api"), apiId)
            .putString(accountStorageKey("${key}_name"), model)
            .apply()
    }

    private fun getDefaultModel(key: String): Pair<String, String>? {
        // Default-model keys are scoped per account through accountStorageKey, but the current-api
        // and reverse-selection keys are not.
        val apiId = prefs.getString(accountStorageKey("${key}_api"), null).orEmpty()
        val model = prefs.getString(accountStorageKey("${key}_name"), null).orEmpty()
        // If either half is blank, there is no default at all.
        return if (apiId.isBlank() || model.isBlank()) null else apiId to model
    }
    
    fun saveCurrentChatApiId(id: String) {
        prefs.edit().putString("current_chat_api", id).apply()
    }
    
    fun getCurrentChatApiId(): String? {
        return prefs.getString("current_chat_api", null)
    }
    
    fun clearCurrentChatApiId() {
        prefs.edit().remove("current_chat_api").apply()
    }

    fun saveImageReverseSelection(apiId: String, model: String) {
        prefs.edit()
            .putString("image_reverse_api_id", apiId)
            .putString("image_reverse_model", model)
            .apply()
    }

    fun getImageReverseSelection(): Pair<String, String>? {
        val apiId = prefs.getString("image_reverse_api_id", null).orEmpty()
        val model = prefs.getString("image_reverse_model", null).orEmpty()
        return if (apiId.isBlank() || model.isBlank()) null else apiId to model
    }
    
    fun getCurrentImageApi(): ApiConfig? {
        // With no stored id, the first image config is used. A stored id is matched against every
        // config, whatever its type, and an unmatched id gives null.
        val id = getCurrentImageApiId() ?: return getImageApiConfigs().firstOrNull()
        return getApiConfigs().find { it.id == id }
    }
    
    fun getCurrentChatApi(): ApiConfig? {
        val id = getCurrentChatApiId() ?: return getChatApiConfigs().firstOrNull()
        return getApiConfigs().find { it.id == id }
    }

    // 获取默认聊天 API
    fun getDefaultChatApi(): ApiConfig? {
        val defaultModel = getDefaultChatModel() ?: return null
        val api = getChatApiConfigs().find { api ->
            api.id == defaultModel.first &&
                (api.selectedModel == defaultModel.second || api.availableModels.contains(defaultModel.second) || api.modelList.contains(defaultModel.second))
        }
        // Unlike the image and video lookups, there is no fallback here: a missing or stale
        // default returns null.
        if (api == null) clearDefaultChatModel()
        return api?.copy(selectedModel = defaultModel.second)
    }

    // 获取当前会话的 API
    fun getCurrentChatApiForConversation(): ApiConfig? {
        val api = getCurrentChatApi() ?: return null
        val conversationId = getCurrentChatConversationId()
        val conversation = conversationId?.let { id ->
            getChatConversations().find { it.id == id }
        }
        // The conversation may be null when there is no current id or it no longer exists. The
        // resolver receives it as is.
        return api.copy(selectedModel = CurrentChatModelResolver.resolve(api, conversation))
    }

    fun getDramaAnalysisPromptTemplates(): List<DramaAnalysisPromptTemplate> {
        val json = prefs.getString("drama_analysis_prompt_templates", null) ?: return emptyList()
        // Any parse failure yields an empty list. Templates with a blank id get a fresh random
        // UUID on every read until they are saved back. Templates with a blank name or content are
        // dropped. The default template sorts first, then the newest updatedAt.
        return runCatching {
            gson.fromJson<List<DramaAnalysisPromptTemplate>>(
                json,
                object : TypeToken<List<DramaAnalysisPromptTemplate>>() {}.type
            ).orEmpty()
                .map { template ->
                    template.copy(
                        id = template.id.orEmpty().ifBlank { UUID.randomUUID().toString() },
                        name = template.name.orEmpty(),
                        content = template.content.orEmpty()
                    )
                }
                .filter { it.name.isNotBlank() && it.content.isNotBlank() }
                .sortedWith(compareByDescending<DramaAnalysisPromptTemplate> { it.isDefault }.thenByDescending { it.updatedAt })
        }.getOrDefault(emptyList())
    }

    fun saveDramaAnalysisPromptTemplates(templates: List<DramaAnalysisPromptTemplate>) {
        // Only the first template flagged isDefault stays default; the flag is cleared on every
        // other template with a different id.
        val defaultId = templates.firstOrNull { it.isDefault }?.id
        val normalized = templates.map { it.copy(isDefault = defaultId != null && it.id == defaultId) }
        prefs.edit().putString("drama_analysis_prompt_templates", gson.toJson(normalized)).apply()
    }

private fun imageModelKey(apiId: String, modelName: String): String = "$apiId\u001F$modelName"

    fun isImageModelFavorite(apiId: String, modelName: String): Boolean {
        return prefs.getStringSet("favorite_image_models", emptySet())?.contains(imageModelKey(apiId, modelName)) == true
    }

    fun setImageModelFavorite(apiId: String, modelName: String, favorite: Boolean) {
        // The set returned by getStringSet must not be modified in place, so a mutable copy is
        // edited and then written back whole.
        val set = (prefs.getStringSet("favorite_image_models", emptySet()) ?: emptySet()).toMutableSet()
        val key = imageModelKey(apiId, modelName)
        if (favorite) set.add(key) else set.remove(key)
        prefs.edit().putStringSet("favorite_image_models", set).apply()
    }

    fun getImageModelNote(apiId: String, modelName: String): String {
        val json = prefs.getString("image_model_notes", null) ?: return ""
        return try {
            gson.fromJson<Map<String, String>>(json, object : TypeToken<Map<String, String>>() {}.type)
                .orEmpty()[imageModelKey(apiId, modelName)]
                .orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

    fun saveImageModelNote(apiId: String, modelName: String, note: String) {
        // If the stored JSON cannot be parsed, the map starts empty, and saving then replaces
        // every earlier note with just this one.
        val map = prefs.getString("image_model_notes", null)?.let {
            try { gson.fromJson<MutableMap<String, String>>(it, object : TypeToken<MutableMap<String, String>>() {}.type) } catch (e: Exception) { null }
        } ?: mutableMapOf()
        val key = imageModelKey(apiId, modelName)
        val trimmed = note.trim()
        // A blank or whitespace-only note deletes the entry, so the map only ever holds non-empty
        // trimmed notes.
        if (trimmed.isBlank()) map.remove(key) else map[key] = trimmed
        prefs.edit().putString("image_model_notes", gson.toJson(map)).apply()
    }


    private fun videoModelKey(apiId: String, modelName: String): String = "$apiId\u001F$modelName"

    fun isVideoModelFavorite(apiId: String, modelName: String): Boolean {
        return prefs.getStringSet("favorite_video_models", emptySet())?.contains(videoModelKey(apiId, modelName)) == true
    }

    fun setVideoModelFavorite(apiId: String, modelName: String, favorite: Boolean) {
        val set = (prefs.getStringSet("favorite_video_models", emptySet()) ?: emptySet()).toMutableSet()
        val key = videoModelKey(apiId, modelName)
        if (favorite) set.add(key) else set.remove(key)
        prefs.edit().putStringSet("favorite_video_models", set).apply()
    }

    fun getVideoModelNote(apiId: String, modelName: String): String {
        val json = prefs.getString("video_model_notes", null) ?: return ""
        return try {
            gson.fromJson<Map<String, String>>(json, object : TypeToken<Map<String, String>>() {}.type)
                .orEmpty()[videoModelKey(apiId, modelName)]
                .orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

    fun saveVideoModelNote(apiId: String, modelName: String, note: String) {
        val map = prefs.getString("video_model_notes", null)?.let {
            try { gson.fromJson<MutableMap<String, String>>(it, object : TypeToken<MutableMap<String, String>>() {}.type) } catch (e: Exception) { null }
        } ?: mutableMapOf()
        val key = videoModelKey(apiId, modelName)
        val trimmed = note.trim()
        if (trimmed.isBlank()) map.remove(key) else map[key] = trimmed
        prefs.edit().putString("video_model_notes", gson.toJson(map)).apply()
    }

}
