package com.calsatec.data

import com.calsatec.model.AudioVoicePreset
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONObject

object UnifiedAppApi {
    private const val TASK_PREFIX = "huiyu-task:"
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .build()
    /**
     * Built with newBuilder, so it shares the base client's connection pool and keeps its
     * 300-second write timeout. The 15-minute call timeout caps the whole download even while
     * bytes keep arriving within the 10-minute read limit.
     */
    private val outputDownloadClient = client.newBuilder()
        .connectTimeout(45, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.MINUTES)
        .callTimeout(15, TimeUnit.MINUTES)
        .build()
    /** 任务状态查询用的短超时 client。 */
    private val taskStatusClient = client.newBuilder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * The prefix check is case-sensitive, and an ID that is only the prefix still counts as a
     * task.
     */
    fun isTask(taskId: String): Boolean = taskId.startsWith(TASK_PREFIX)

    suspend fun listAssets(
        preferences: PreferencesManager
    ): Result<List<RemoteAsset>> = withContext(Dispatchers.IO) {
        listAssetsOnIo(preferences)
    }

    /** 列出服务端可用的音色。 */
    suspend fun listAudioVoices(
        preferences: PreferencesManager,
        modelId: String
    ): Result<List<AudioVoicePreset>> = withContext(Dispatchers.IO) {
        listAudioVoicesOnIo(preferences, modelId)
    }

    suspend fun previewAudioVoice(
        preferences: PreferencesManager,
        modelId: String,
        voiceId: String,
        speed: Float = 1f
    ): Result<ByteArray> = withContext(Dispatchers.IO) {
        previewAudioVoiceOnIo(preferences, modelId, voiceId, speed)
    }

    suspend fun submitAudio(
        preferences: PreferencesManager,
        modelId: String,
        prompt: String,
        voiceId: String,
        format: String,
        speed: Float,
        requestId: String,
        onLog: (String) -> Unit = {}
    ): Result<TaskState> = withContext(Dispatchers.IO) {
        // Here preferences moves after speed, so keep this argument order when either signature
        // changes.
        submitAudioOnIo(modelId, prompt, voiceId, format, speed, preferences, requestId, onLog)
    }

    suspend fun listVideoLibrary(
        preferences: PreferencesManager
    ): Result<RemoteVideoLibrary> = withContext(Dispatchers.IO) {
        listVideoLibraryOnIo(preferences)
    }

    /** 视频库 HTTP 请求的公共入口。 */
    private suspend fun videoLibraryRequest(
        preferences: PreferencesManager,
        method: String,
        path: String,
        body: JSONObject? = null
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        // The on-IO helper takes path before method, the reverse of this wrapper's parameter
        // order.
        videoLibraryRequestOnIo(preferences, path, method, body)
    }

    suspend fun createVideoSeries(preferences: PreferencesManager, name: String): Result<JSONObject> {
        return videoLibraryRequest(
            preferences,
            "POST",
            "/api/v1/video-library/series",
            JSONObject().put("name", name)
        )
    }

    suspend fun renameVideoSeries(
        preferences: PreferencesManager,
        id: String,
        name: String
    ): Result<JSONObject> {
        return videoLibraryRequest(
            preferences,
            "PATCH",
            "/api/v1/video-library/series/$id",
            JSONObject().put("name", name)
        )
    }

    suspend fun deleteVideoSeries(preferences: PreferencesManager, id: String): Result<JSONObject> {
        // No body is sent here because body defaults to null.
        return videoLibraryRequest(preferences, "DELETE", "/api/v1/video-library/series/$id")
    }
}
