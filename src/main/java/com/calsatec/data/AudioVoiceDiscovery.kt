/*
 * Gets the preset voices for an audio model. It tries live endpoint queries first and falls back
 * to static voices from the capability manifest. fetch loads the manifest and resolves the
 * capability, endpoint list, auth headers and model query parameter, then queries each endpoint in
 * order on the IO dispatcher; the first response that yields any voice id wins. collectVoices
 * walks the parsed JSON tree recursively, using looksLikeVoice and firstString to pick out voice
 * objects, while errorMessage shortens failed bodies. Each endpoint failure overwrites lastError,
 * so a failed result reports the most recent reason.
 */
package com.calsatec.data

import android.content.Context

import com.calsatec.model.AudioVoicePreset
import com.calsatec.model.ModelCapabilityResolver

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object AudioVoiceDiscovery {
    /**
     * One client is shared by every fetch call, with a 30-second connect timeout and a 60-second
     * read timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    suspend fun fetch(
        context: Context,
        baseUrl: String,
        apiKey: String,
        model: String
    ): AudioVoiceDiscoveryResult = withContext(Dispatchers.IO) {
        try {
            // A blank model returns before any manifest load or network call.
            if (model.isBlank()) return@withContext AudioVoiceDiscoveryResult(false, error = "请先选择音频模型")
            val manifest = CapabilityRepository.get(context).load()
            val capability = ModelCapabilityResolver.find(manifest, baseUrl, model, "audio")
            val fallback = AudioCapabilityAdapter.staticVoices(capability)
            val endpoints = AudioCapabilityAdapter.voiceEndpoints(manifest, baseUrl, model)
            // With no endpoints but some static voices, the static list is returned without a
            // network call; if both are empty the loop does nothing and the initial lastError is
            // returned.
            if (endpoints.isEmpty() && fallback.isNotEmpty()) return@withContext AudioVoiceDiscoveryResult(true, fallback)
            val provider = ModelCapabilityResolver.providerFor(manifest, baseUrl)
            val authHeaders = AudioCapabilityAdapter.requestHeaders(apiKey, provider)
            val modelParameter = AudioCapabilityAdapter.voiceModelParameter(manifest, baseUrl, model)
            var lastError = "没有可用的音色查询接口"
            endpoints.forEach { endpoint ->
                val parsed = endpoint.toHttpUrlOrNull()
                if (parsed == null) {
                    lastError = "音色查询地址无效"
                    return@forEach
                }
                val url = parsed.newBuilder().apply {
                    // The model is added only when the endpoint lacks a non-blank value for that
                    // parameter, so "...?model=x" keeps x.
                    if (modelParameter.isNotBlank() && parsed.queryParameter(modelParameter).isNullOrBlank()) addQueryParameter(modelParameter, model)
                }.build()
                val request = Request.Builder().url(url).get().apply {
                    // Headers with a blank name or value are skipped.
                    authHeaders.forEach { (name, value) -> if (name.isNotBlank() && value.isNotBlank()) header(name, value) }
                }.build()
                try {
                client.newCall(request).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        lastError = "HTTP ${response.code}: ${errorMessage(raw)}"
                        // 404 and 405 move on to the next endpoint; any other HTTP error ends the
                        // search at once, returning fallback voices if there are any.
                        if (response.code == 404 || response.code == 405) return@forEach
                        return@withContext if (fallback.isNotEmpty()) AudioVoiceDiscoveryResult(true, fallback) else AudioVoiceDiscoveryResult(false, error = lastError)
                    }
                    // An unparseable body records its error and leaves only this endpoint's block,
                    // so the loop goes on.
                    val root = runCatching { JSONTokener(raw).nextValue() }.getOrNull() ?: run {
                        lastError = "音色响应不是有效 JSON"
                        return@use
                    }
                    val found = mutableListOf<AudioVoicePreset>()
                    collectVoices(root, found)
                    // Deduplication ignores case and keeps the first occurrence, so "Alloy" then
                    // "alloy" yields only "Alloy".
                    val unique = found.distinctBy { it.voiceId.lowercase() }
                    if (unique.isNotEmpty()) return@withContext AudioVoiceDiscoveryResult(true, unique)
                    lastError = "接口已连通，但没有返回可识别的 voice_id"
                }
                } catch (error: IOException) {
                    // A network failure on one endpoint keeps its message and moves to the next.
                    lastError = error.message ?: "获取预设音色失败"
                }
            }
            // Reached when no endpoint returned voices; static voices still count as success.
            if (fallback.isNotEmpty()) AudioVoiceDiscoveryResult(true, fallback) else AudioVoiceDiscoveryResult(false, error = lastError)
        } catch (error: Exception) {
            // Other exceptions, such as from loading the manifest, become a failure result instead
            // of propagating.
            AudioVoiceDiscoveryResult(false, error = error.message ?: "获取预设音色失败")
        }
    }

    private fun collectVoices(value: Any?, output: MutableList<AudioVoicePreset>) {
        when (value) {
            is JSONObject -> {
                val voiceId = value.firstString("voice_id", "voiceId", "id")
                // A bare "id" is not enough: the object also needs a voice-specific key, so
                // generic objects with ids are skipped.
                if (voiceId.isNotBlank() && looksLikeVoice(value)) {
                    output += AudioVoicePreset(
                        voiceId = voiceId,
                        name = value.firstString("name", "display_name", "label", "voice_name"),
                        gender = value.firstString("gender", "sex"),
                        styleDescription = value.firstString("style_description", "styleDescription", "style", "description"),
                        previewUrl = value.firstString("preview_url", "previewUrl", "preview", "demo_audio", "demoAudio", "audio_url", "sample_url", "url")
                    )
                }
                val keys = value.keys()
                // Children are searched even after a match, so voices nested inside a voice object
                // are also collected.
                while (keys.hasNext()) collectVoices(value.opt(keys.next()), output)
            }
            is JSONArray -> for (index in 0 until value.length()) collectVoices(value.opt(index), output)
        }
    }

    private fun looksLikeVoice(json: JSONObject): Boolean {
        return json.has("voice_id") || json.has("voiceId") || json.has("gender") || json.has("sex") ||
            json.has("preview_url") || json.has("demo_audio") || json.has("style_description")
    }

    private fun JSONObject.firstString(vararg keys: String): String {
        for (key in keys) {
            val value = optString(key)
            // A blank value or the text "null" counts as missing, so the next key is tried.
            if (value.isNotBlank() && value != "null") return value
        }
        return ""
    }

    private fun errorMessage(raw: String): String {
        return try {
            val root = JSONObject(raw)
            val nested = root.optJSONObject("error")?.optString("message").orEmpty()
            // Prefers error.message, then a top-level message, then the first 300 characters of
            // the raw body.
            nested.ifBlank { root.optString("message").ifBlank { raw.take(300) } }
        } catch (_: Exception) {
            // Non-JSON bodies give their first 300 characters, or a default message when empty.
            raw.take(300).ifBlank { "云端未返回错误详情" }
        }
    }
}
