/*
 * Keeps per-account chat model preferences in step with the server. Local changes are merged into
 * a pending JSON in prefs and sent as a PATCH, or a GET is made when nothing is pending. One mutex
 * serialises refresh and save, so a merge and its send never interleave with another sync. The
 * server's answer then sets the default chat model, the current API and the image and video
 * generation models locally, but only while the same user is still signed in.
 */
package com.calsatec.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object ChatPreferencesSync {
    private val mutex = Mutex()

    suspend fun refresh(preferences: PreferencesManager): Result<Unit> = synchronize(preferences, null)

    suspend fun save(preferences: PreferencesManager, changes: JSONObject): Result<Unit> =
        synchronize(preferences, changes)

    private suspend fun synchronize(
        preferences: PreferencesManager,
        changes: JSONObject?,
    ): Result<Unit> = mutex.withLock {
        // With no signed-in user there is nothing to sync, and this is reported as success.
        val userId = preferences.appAccountSession?.user?.id ?: return Result.success(Unit)
        val pendingKey = "chat_preferences_pending_$userId"
        if (changes != null) {
            val pending = runCatching {
                // A corrupt pending string falls back to an empty object; incoming keys overwrite
                // older ones with the same name.
                JSONObject(preferences.prefs.getString(pendingKey, "{}").orEmpty())
            }.getOrDefault(JSONObject())
            val keys = changes.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                pending.put(key, changes.get(key))
            }
            // commit writes synchronously, so the pending state is stored before the network call.
            preferences.prefs.edit().putString(pendingKey, pending.toString()).commit()
        }
        // Pending left by an earlier failed sync is picked up here too, so a refresh resends it.
        val pending = preferences.prefs.getString(pendingKey, null)?.let(::JSONObject)
        val response = UnifiedAppApi.accountRequest(
            preferences,
            "/api/v1/account/chat-preferences",
            method = if (pending != null) "PATCH" else "GET",
            body = pending,
        )
        // Revision 0 means the server has no preferences yet; seed it with the local defaults.
        val finalResponse = if (
            pending == null &&
            response.getOrNull()?.optInt("revision") == 0 &&
            preferences.appAccountSession?.user?.id == userId
        ) {
            // initialize_if_unset is always present, so a length above 1 means at least one local
            // default was found; otherwise the GET response is used unchanged.
            val initial = JSONObject().put("initialize_if_unset", true)
            preferences.defaultChatModel?.let { (apiId, _) ->
                preferences.chatApiConfigs
                    .firstOrNull { it.serverManaged && it.id == apiId }
                    ?.let { initial.put("default_chat_model_id", it.id) }
            }
            listOf("image", "video").forEach { type ->
                preferences.getChatGenerationModel(type)?.takeIf { it.isNotBlank() }
                    ?.let { initial.put("default_${type}_model_id", it) }
            }
            if (initial.length() > 1) {
                UnifiedAppApi.accountRequest(
                    preferences,
                    "/api/v1/account/chat-preferences",
                    method = "PATCH",
                    body = initial,
                )
            } else response
        } else response
        finalResponse.map { payload ->
            val currentUserId = preferences.appAccountSession?.user?.id
                ?: return@withLock Result.success(Unit)
            // The account may have changed during the request; results for the old user are
            // dropped and its pending entry is kept.
            if (currentUserId != userId) return@withLock Result.success(Unit)
            // Pending is cleared only on success; a failed response skips this block, so the
            // changes stay for the next sync.
            if (pending != null) preferences.prefs.edit().remove(pendingKey).commit()
            // A JSON null comes back from optString as the text "null", so it is treated as empty.
            val chatId = payload.optString("defaultChatModelId")
                .takeUnless { it == "null" }.orEmpty()
            val previousChatId = preferences.prefs.getString("chat_preferences_chat_$userId", null)
            val chatConfig = preferences.chatApiConfigs.firstOrNull { it.serverManaged && it.id == chatId }
            when {
                chatConfig != null -> {
                    preferences.saveDefaultChatModel(chatConfig.id, chatConfig.selectedModel)
                    // The current API switches only when the server's default differs from the
                    // last recorded one.
                    if (previousChatId != chatId) {
                        preferences.saveCurrentChatApiId(chatConfig.id)
                    }
                }
                chatId.isBlank() -> preferences.clearDefaultChatModel()
            }
            // An id that matches no local server-managed config is neither applied nor recorded,
            // so a later sync still treats it as a change.
            if (chatConfig != null || chatId.isBlank()) {
                preferences.prefs.edit().putString("chat_preferences_chat_$userId", chatId).apply()
            }
            val imageId = payload.optString("defaultImageModelId").takeUnless { it == "null" }.orEmpty()
            val videoId = payload.optString("defaultVideoModelId").takeUnless { it == "null" }.orEmpty()
            preferences.saveChatGenerationModels(imageId, videoId)
        }
    }
}
