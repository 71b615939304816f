package com.calsatec.data

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calsatec.model.AudioApiConfig
import com.calsatec.model.AudioVoicePreset
import com.calsatec.model.GeneratedVideo
import com.calsatec.model.ImageModelParameterProfile
import com.calsatec.model.ImageModelParameterProfiles
import com.calsatec.model.MotionApiConfig
import java.util.UUID

class PreferencesManager(
    internal val prefs: SharedPreferences,
    private val gson: Gson
) {
    companion object {
        private const val KEY_MOTION_API_CONFIGS = "motion_api_configs"
        private const val KEY_MOTION_API_CONFIGS_SECURE = "motion_api_configs_secure"
        private const val KEY_CURRENT_MOTION_API_ID = "current_motion_api_id"
        private const val KEY_AUDIO_API_CONFIGS = "audio_api_configs"
        private const val KEY_AUDIO_API_CONFIGS_SECURE = "audio_api_configs_secure"
        private const val KEY_CURRENT_AUDIO_API_ID = "current_audio_api_id"
        private const val KEY_MOTION_TRANSFER_MODE = "motion_transfer_mode"
        private const val KEY_CURRENT_MOTION_TRANSFER_MODEL = "current_motion_transfer_model"
        private const val KEY_CURRENT_MOTION_TRANSFER_API_ID = "current_motion_transfer_api_id"
        private const val MOTION_MODE_REFERENCE_VIDEO = "参考视频动作迁移"
        private const val MOTION_MODE_CHARACTER_REPLACEMENT = "视频替换人物"
        private const val DEFAULT_MOTION_TRANSFER_MODE = MOTION_MODE_CHARACTER_REPLACEMENT
        private val generatedVideosLock = Any()
    }

    fun saveImageParameterProfile(baseUrl: String, modelName: String, profile: ImageModelParameterProfile) {
        val normalizedKey = "${baseUrl.lowercase().trimEnd(*charArrayOf())}|${modelName.lowercase()}"
        val prefKey = "image_param_profile_${normalizedKey.hashCode()}"

        val existingStr = prefs.getString(prefKey, null)
        val existing: ImageModelParameterProfile? = if (existingStr != null)
            runCatching { gson.fromJson(existingStr, ImageModelParameterProfile::class.java) }.getOrNull()
        else null

        val merged = if (existing != null) {
            profile.copy(
                modelName = profile.modelName.ifBlank { existing.modelName.ifBlank { modelName } },
                endpoint = profile.endpoint.ifBlank { existing.endpoint },
                apiFormat = profile.apiFormat.ifBlank { existing.apiFormat },
                ratios = profile.ratios.ifEmpty { existing.ratios },
                resolutions = profile.resolutions.ifEmpty { existing.resolutions },
                qualities = profile.qualities.ifEmpty { existing.qualities },
                sizeMatrix = profile.sizeMatrix.ifEmpty { existing.sizeMatrix },
                requestFields = profile.requestFields.ifEmpty { existing.requestFields },
                supportsReferenceImages = profile.supportsReferenceImages || existing.supportsReferenceImages,
                source = profile.source.ifBlank { existing.source }
            )
        } else {
            profile
        }

        val builtIn = ImageModelParameterProfiles.builtIn(modelName)
        val finalProfile = if (builtIn?.endpoint?.isNotBlank() == true && builtIn.apiFormat.isNotBlank()) {
            builtIn.copy(modelName = modelName)
        } else {
            merged
        }

        prefs.edit()
            .putString(prefKey, gson.toJson(finalProfile))
            .apply()
    }

    fun getImageParameterProfile(baseUrl: String, modelName: String): ImageModelParameterProfile? {
        val normalizedKey = "${baseUrl.lowercase().trimEnd(*charArrayOf())}|${modelName.lowercase()}"
        val prefKey = "image_param_profile_${normalizedKey.hashCode()}"

        // 读取已保存的 profile
        val saved = prefs.getString(prefKey, null)?.let { json ->
            try {
                gson.fromJson(json, ImageModelParameterProfile::class.java)
            } catch (e: Exception) { null }
        }?.takeIf { it.endpoint.isNotBlank() || it.apiFormat.isNotBlank() || it.ratios.isNotEmpty() || it.resolutions.isNotEmpty() || it.qualities.isNotEmpty() }

        // 完整的内置 profile 优先
        val builtIn = ImageModelParameterProfiles.builtIn(modelName)
        if (builtIn?.endpoint?.isNotBlank() == true && builtIn.apiFormat.isNotBlank()) {
            val result = builtIn.copy(modelName = modelName)
            // 持久化到 SharedPreferences
            if (saved != result) {
                prefs.edit().putString(prefKey, gson.toJson(result)).apply()
            }
            return result
        }

        return saved ?: builtIn
    }

    fun getMotionApiConfigs(): List<MotionApiConfig> {
        val json = readEncryptedJson(KEY_MOTION_API_CONFIGS_SECURE, KEY_MOTION_API_CONFIGS)
        if (json == null) return emptyList()
        val type = object : TypeToken<List<MotionApiConfig>>() {}.type
        return try {
            gson.fromJson(json, type)
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveCurrentMotionApiId(id: String) {
        prefs.edit().putString(KEY_CURRENT_MOTION_API_ID, id).apply()
    }

    fun getCurrentMotionApiId(): String? {
        return prefs.getString(KEY_CURRENT_MOTION_API_ID, null)
    }

    fun clearCurrentMotionApiId() {
        prefs.edit().remove(KEY_CURRENT_MOTION_API_ID).apply()
    }

    fun getCurrentMotionApi(): MotionApiConfig? {
        val configs = getMotionApiConfigs()
        val currentId = getCurrentMotionApiId() ?: return configs.firstOrNull()
        return configs.find { it.id == currentId }
    }

    fun saveAudioApiConfigs(configs: List<AudioApiConfig>) {
        val json = gson.toJson(configs)
        saveEncryptedJson(KEY_AUDIO_API_CONFIGS_SECURE, KEY_AUDIO_API_CONFIGS, json)
    }

    fun getAudioApiConfigs(): List<AudioApiConfig> {
        val json = readEncryptedJson(KEY_AUDIO_API_CONFIGS_SECURE, KEY_AUDIO_API_CONFIGS)
        if (json == null) return emptyList()
        val type = object : TypeToken<List<AudioApiConfig>>() {}.type
        val parsed: List<AudioApiConfig> = try {
            gson.fromJson(json, type)
        } catch (e: Exception) {
            return emptyList()
        }
        return parsed.map { config ->
            config.copy(
                id = (config.id ?: "").ifBlank { UUID.randomUUID().toString() },
                name = config.name ?: "",
                baseUrl = config.baseUrl ?: "",
                apiKey = config.apiKey ?: "",
                provider = (config.provider ?: "").ifBlank { "generic" },
                selectedModel = config.selectedModel ?: "",
                availableModels = config.availableModels ?: emptyList(),
                voicePresetModel = config.voicePresetModel ?: "",
                voicePresets = config.voicePresets.orEmpty().map { preset ->
                    preset.copy(
                        voiceId = preset.voiceId ?: "",
                        name = preset.name ?: "",
                        gender = preset.gender ?: "",
                        styleDescription = preset.styleDescription ?: "",
                        previewUrl = preset.previewUrl ?: ""
                    )
                }.filter { preset -> preset.voiceId.isNotBlank() }
            )
        }.filter { config -> config.baseUrl.isNotBlank() }
    }

    fun saveCurrentAudioApiId(id: String) {
        prefs.edit().putString(KEY_CURRENT_AUDIO_API_ID, id).apply()
    }

    fun getCurrentAudioApiId(): String? {
        return prefs.getString(KEY_CURRENT_AUDIO_API_ID, null)
    }

    fun clearCurrentAudioApiId() {
        prefs.edit().remove(KEY_CURRENT_AUDIO_API_ID).apply()
    }

    fun getCurrentAudioApi(): AudioApiConfig? {
        val configs = getAudioApiConfigs()
        val currentId = getCurrentAudioApiId()
        return configs.find { it.id == currentId } ?: configs.firstOrNull()
    }

    fun saveCurrentMotionTransferSelection(apiId: String, modelName: String) {
        if (apiId != "huiyu-cloud-motion" && apiId != "youyun-motion-workflow") return
        prefs.edit()
            .putString(KEY_CURRENT_MOTION_TRANSFER_API_ID, apiId)
            .putString(KEY_CURRENT_MOTION_TRANSFER_MODEL, modelName)
            .apply()
    }

    fun getCurrentMotionTransferApi(): MotionApiConfig {
        val cloud = MotionTransferProtocol.cloudApiConfig()
        val youyun = MotionTransferProtocol.youyunApiConfig()
        return when (prefs.getString(KEY_CURRENT_MOTION_TRANSFER_API_ID, null)) {
            youyun.id -> youyun
            else -> cloud
        }
    }

    fun getMotionTransferMode(): String {
        val saved = prefs.getString(KEY_MOTION_TRANSFER_MODE, DEFAULT_MOTION_TRANSFER_MODE).orEmpty()
        return saved.takeIf { it in setOf(MOTION_MODE_REFERENCE_VIDEO, MOTION_MODE_CHARACTER_REPLACEMENT) }
            ?: DEFAULT_MOTION_TRANSFER_MODE
    }

    fun saveMotionTransferMode(mode: String) {
        val safeMode = mode.takeIf { it in setOf(MOTION_MODE_REFERENCE_VIDEO, MOTION_MODE_CHARACTER_REPLACEMENT) }
            ?: DEFAULT_MOTION_TRANSFER_MODE
        prefs.edit().putString(KEY_MOTION_TRANSFER_MODE, safeMode).apply()
    }

    fun saveGeneratedVideos(videos: List<GeneratedVideo>) {
        synchronized(generatedVideosLock) {
            prefs.edit().putString(accountStorageKey("generated_videos"), gson.toJson(videos)).commit()
        }
    }

    fun getGeneratedVideos(): List<GeneratedVideo> {
        return synchronized(generatedVideosLock) {
            val json = prefs.getString(accountStorageKey("generated_videos"), null) ?: return emptyList()
            val type = object : TypeToken<List<GeneratedVideo>>() {}.type
            try {
                gson.fromJson(json, type)
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    fun upsertGeneratedVideo(video: GeneratedVideo): List<GeneratedVideo> {
        return synchronized(generatedVideosLock) {
            val updated = listOf(video) + getGeneratedVideos().filter { it.id != video.id }
            prefs.edit().putString(accountStorageKey("generated_videos"), gson.toJson(updated)).commit()
            updated
        }
    }

    fun updateGeneratedVideo(id: String, transform: (GeneratedVideo) -> GeneratedVideo): List<GeneratedVideo> {
        return synchronized(generatedVideosLock) {
            val updated = getGeneratedVideos().map { video ->
                if (video.id == id) transform(video) else video
            }
            prefs.edit().putString(accountStorageKey("generated_videos"), gson.toJson(updated)).commit()
            updated
        }
    }

    fun deleteGeneratedVideo(id: String): List<GeneratedVideo> {
        return synchronized(generatedVideosLock) {
            val updated = getGeneratedVideos().filter { it.id != id }
            prefs.edit().putString(accountStorageKey("generated_videos"), gson.toJson(updated)).commit()
            updated
        }
    }

    fun getChatNickname(): String = ""

}
