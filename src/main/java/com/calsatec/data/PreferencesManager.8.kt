package com.calsatec.data

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calsatec.model.ChatConversation
import com.calsatec.model.ChatConversationMessage
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.SavedPromptTemplate
import java.util.UUID

class PreferencesManager(
    private val prefs: SharedPreferences,
    private val gson: Gson
) {
    fun markChatConversationRead(conversationId: String) {
        synchronized(chatConversationsLock) {
            val updated = getChatConversations().map { conversation ->
                if (conversation.id == conversationId && conversation.hasUnreadReply) {
                    conversation.copy(hasUnreadReply = false)
                } else {
                    conversation
                }
            }
            saveChatConversations(updated)
        }
    }

    fun mergeChatConversationMessages(
        conversationId: String,
        messages: List<ChatConversationMessage>
    ): List<ChatConversation> {
        synchronized(chatConversationsLock) {
            // Messages whose id starts with "stream-" are left out.
            val storedMessages = messages.filterNot { it.id.startsWith("stream-") }
            val updated = getChatConversations().map { conversation ->
                if (conversation.id == conversationId) {
                    val mergedMessages = mergeChatMessages(conversation.messages, storedMessages)
                    val firstUserText = mergedMessages.firstOrNull { it.role == "user" }?.text ?: ""
                    val title = Regex("").replace(firstUserText.trim(), " ")
                    conversation.copy(
                        name = if (conversation.name.startsWith("") && title.isNotBlank()) title.take(18) else conversation.name,
                        messages = mergedMessages,
                        updatedAt = System.currentTimeMillis()
                    )
                } else {
                    conversation
                }
            }.sortedByDescending { it.updatedAt }
            saveChatConversations(updated)
            return updated
        }
    }

    fun clearChatConversations() {
        val cleared = getChatConversations().map { conversation ->
            conversation.copy(messages = emptyList(), updatedAt = System.currentTimeMillis())
        }
        saveChatConversations(cleared)
        saveChatHistory("[]")
    }

    fun getImageGenerationPromptTemplates(): List<SavedPromptTemplate> {
        return getSavedPromptTemplates(KEY_IMAGE_GENERATION_PROMPT_TEMPLATES)
    }

    fun saveImageGenerationPromptTemplate(name: String, content: String) {
        saveNamedPromptTemplate(KEY_IMAGE_GENERATION_PROMPT_TEMPLATES, name, content)
    }

    fun deleteImageGenerationPromptTemplate(id: String) {
        deleteSavedPromptTemplate(KEY_IMAGE_GENERATION_PROMPT_TEMPLATES, id)
    }

    fun getImageReversePromptTemplates(): List<SavedPromptTemplate> {
        val templates = getSavedPromptTemplates(KEY_IMAGE_REVERSE_PROMPT_TEMPLATES)
        if (templates.isNotEmpty()) return templates

        val legacyJson = prefs.getString(KEY_IMAGE_REVERSE_PROMPTS_LEGACY, null) ?: return emptyList()
        val legacyPrompts = runCatching {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson<List<String>>(legacyJson, type).orEmpty()
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .take(30)
        }.getOrDefault(emptyList())

        if (legacyPrompts.isEmpty()) return emptyList()

        val now = System.currentTimeMillis()
        return legacyPrompts.mapIndexed { index, content ->
            SavedPromptTemplate(
                id = UUID.randomUUID().toString(),
                name = "${index + 1}",
                content = content,
                updatedAt = now - index
            )
        }.also { migrated ->
            saveSavedPromptTemplates(KEY_IMAGE_REVERSE_PROMPT_TEMPLATES, migrated)
            prefs.edit().remove(KEY_IMAGE_REVERSE_PROMPTS_LEGACY).apply()
        }
    }

    fun saveImageReversePromptTemplate(name: String, content: String) {
        saveNamedPromptTemplate(KEY_IMAGE_REVERSE_PROMPT_TEMPLATES, name, content)
    }

    fun deleteImageReversePromptTemplate(id: String) {
        deleteSavedPromptTemplate(KEY_IMAGE_REVERSE_PROMPT_TEMPLATES, id)
    }

    private fun getSavedPromptTemplates(key: String): List<SavedPromptTemplate> {
        val json = prefs.getString(key, null) ?: return emptyList()
        return runCatching {
            val type = object : TypeToken<List<SavedPromptTemplate>>() {}.type
            gson.fromJson<List<SavedPromptTemplate>>(json, type).orEmpty()
                .map { template ->
                    template.copy(
                        id = (template.id ?: "").ifBlank { UUID.randomUUID().toString() },
                        name = (template.name ?: "").trim(),
                        content = (template.content ?: "").trim()
                    )
                }
                .filter { it.name.isNotBlank() && it.content.isNotBlank() }
                .distinctBy { it.id }
                .sortedByDescending { it.updatedAt }
                .take(MAX_PROMPT_TEMPLATES)
        }.getOrDefault(emptyList())
    }

    private fun saveNamedPromptTemplate(key: String, name: String, content: String) {
        val normalizedName = name.trim()
        val normalizedContent = content.trim()
        if (normalizedName.isBlank() || normalizedContent.isBlank()) return

        val templates = getSavedPromptTemplates(key)
        val templateId = templates.firstOrNull { it.name.equals(normalizedName, ignoreCase = true) }?.id
            ?: UUID.randomUUID().toString()
        val saved = SavedPromptTemplate(
            id = templateId,
            name = normalizedName,
            content = normalizedContent,
            updatedAt = System.currentTimeMillis()
        )
        saveSavedPromptTemplates(key, listOf(saved) + templates.filterNot { it.id == saved.id })
    }

    private fun deleteSavedPromptTemplate(key: String, id: String) {
        saveSavedPromptTemplates(key, getSavedPromptTemplates(key).filterNot { it.id == id })
    }

    private fun saveSavedPromptTemplates(key: String, templates: List<SavedPromptTemplate>) {
        prefs.edit().putString(key, gson.toJson(templates.take(MAX_PROMPT_TEMPLATES))).apply()
    }

    // ============= 模型能力缓存 =============

    private val capabilityCachePrefix = "dcap_"

    // 保存检测到的模型能力（比例和画质）
    fun saveDetectedCapabilities(baseUrl: String, modelName: String, ratios: List<String>, qualities: List<String>) {
        val normalizedUrl = baseUrl.lowercase().trimEnd(*charArrayOf())
        val normalizedModel = modelName.lowercase()
        val key = capabilityCachePrefix + "${normalizedUrl}|${normalizedModel}".hashCode()
        val json = gson.toJson(mapOf("ratios" to ratios, "qualities" to qualities))
        prefs.edit().putString(key, json).apply()
    }

    // 获取已缓存的模型能力，返回比例和画质列表
    fun getDetectedCapabilities(baseUrl: String, modelName: String): Pair<List<String>, List<String>>? {
        val normalizedUrl = baseUrl.lowercase().trimEnd(*charArrayOf())
        val normalizedModel = modelName.lowercase()
        val key = capabilityCachePrefix + "${normalizedUrl}|${normalizedModel}".hashCode()
        val json = prefs.getString(key, null) ?: return null
        return try {
            val type = object : com.google.gson.reflect.TypeToken<Map<String, List<String>>>() {}.type
            val map = gson.fromJson<Map<String, List<String>>>(json, type)
            val ratios = map["ratios"] ?: return null
            val qualities = map["qualities"] ?: return null
            if (ratios.isNotEmpty()) Pair(ratios, qualities) else null
        } catch (_: Exception) { null }
    }

    fun applyCustomApiAccess(enabled: Boolean) {
        if (enabled) return
        val currentImage = getCurrentImageApiId()
        if (currentImage == null || !currentImage.startsWith("builtin-image", ignoreCase = true)) {
            getImageApiConfigs().firstOrNull { it.id.startsWith("builtin-image", ignoreCase = true) }?.let {
                saveCurrentImageApiId(it.id)
            }
        }

        val currentChat = getCurrentChatApiId()
        if (currentChat == null || getChatApiConfigs().none { it.id == currentChat && it.isServerManagedChatApi() }) {
            getChatApiConfigs().firstOrNull { it.isServerManagedChatApi() }?.let {
                saveCurrentChatApiId(it.id)
            }
        }

        val currentMotion = getCurrentMotionApiId()
        if (currentMotion == null || getMotionApiConfigs().none { it.id == currentMotion && it.serverManaged }) {
            getMotionApiConfigs().firstOrNull { it.serverManaged }?.let {
                saveCurrentMotionApiId(it.id)
            } ?: clearCurrentMotionApiId()
        }
    }

    companion object {
        private val chatConversationsLock = Any()
        private const val KEY_SHOW_CUSTOM_API_CONFIG = "show_custom_api_config"
        private const val KEY_IMAGE_REVERSE_PROMPTS_LEGACY = "image_reverse_prompts"
        private const val KEY_IMAGE_GENERATION_PROMPT_TEMPLATES = "image_generation_prompt_templates"
        private const val KEY_IMAGE_REVERSE_PROMPT_TEMPLATES = "image_reverse_prompt_templates"
        private const val KEY_MOTION_API_CONFIGS = "motion_api_configs"
        private const val KEY_MOTION_API_CONFIGS_SECURE = "motion_api_configs_secure"
        private const val MAX_PROMPT_TEMPLATES = 50
    }

    fun saveShowCustomApiConfig(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SHOW_CUSTOM_API_CONFIG, enabled).apply()
    }

    fun showCustomApiConfig(): Boolean {
        return prefs.getBoolean(KEY_SHOW_CUSTOM_API_CONFIG, false)
    }

    fun saveMotionApiConfigs(configs: List<MotionApiConfig>) {
        saveEncryptedJson(KEY_MOTION_API_CONFIGS_SECURE, KEY_MOTION_API_CONFIGS, gson.toJson(configs))
    }

}
