/*
 * Talks to a remote content service and turns its loosely shaped JSON into app records. Uploads
 * build a multipart POST to /api/v1/assets under preferences.remoteContentUrl and pass a request
 * builder to executeAuthorized, which hands it a token and returns the status code and body text.
 * uploadTemporaryAsset wraps uploadAsset and keeps only the returned id. The parse functions
 * accept several key spellings and fill in defaults rather than failing, except where an id is
 * required. Downloads stream an authorized GET response into a local file and report any failure
 * through a Result.
 */
package com.calsatec.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless holder of the request and parsing helpers; every network call takes the base URL from
 * the PreferencesManager it is given.
 */
object UnifiedAppApi {
    // Searches strings, arrays and known object keys (up to depth 6) for the first http(s) URL.
    internal fun extractVideoResultUrl(value: Any?, depth: Int): String {
        // Depth counts recursion steps, so a call starting at 0 inspects at most seven nested
        // levels, 0 through 6; JSON null and anything deeper yield an empty string.
        if (depth > 6 || value == null || value == JSONObject.NULL) return ""
        return when (value) {
            is String -> value.trim().takeIf {
                it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true)
            }.orEmpty()
            is JSONArray -> (0 until value.length()).asSequence()
                .map { index -> extractVideoResultUrl(value.opt(index), depth + 1) }
                .firstOrNull { it.isNotBlank() }
                .orEmpty()
            is JSONObject -> {
                listOf("resultUrl", "result_url", "videoUrl", "video_url", "downloadUrl", "download_url", "url")
                    .asSequence()
                    .map { key -> value.optString(key).trim() }
                    .firstOrNull { it.startsWith("http://", true) || it.startsWith("https://", true) }
                    ?: listOf("resultUrls", "result_urls", "data", "result", "output", "task", "content")
                        .asSequence()
                        .map { key -> extractVideoResultUrl(value.opt(key), depth + 1) }
                        .firstOrNull { it.isNotBlank() }
                        .orEmpty()
            }
            else -> ""
        }
    }

    internal suspend fun uploadTemporaryAsset(
        preferences: PreferencesManager,
        file: File,
        mimeType: String,
        displayName: String,
    ): String {
        // Checked here as well as in uploadAsset, so a missing or empty file fails with
        // IllegalArgumentException before any request is built.
        require(file.isFile && file.length() > 0L) { "素材文件不可用：$displayName" }
        val response = uploadAsset(
            preferences = preferences,
            file = file,
            mimeType = mimeType,
            displayName = displayName,
            category = "临时素材",
            saveToLibrary = false,
        )
        // The whole server reply is discarded except the trimmed id; a blank or missing id raises
        // IllegalStateException instead of returning an empty string.
        return response.optString("id").trim().ifBlank {
            error("服务器未返回素材 ID")
        }
    }

    internal suspend fun uploadAsset(
        preferences: PreferencesManager,
        file: File,
        mimeType: String,
        displayName: String,
        category: String,
        saveToLibrary: Boolean,
    ): JSONObject {
        require(file.isFile && file.length() > 0L) { "素材文件不可用：$displayName" }
        val mime = mimeType.ifBlank { "application/octet-stream" }
        val url = (preferences.remoteContentUrl.trimEnd('/') + "/api/v1/assets")
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("category", category.ifBlank { "默认" })
            .addQueryParameter("save_to_library", saveToLibrary.toString())
            .build()
        // The body is built once outside the lambda, so every request the lambda builds reuses the
        // same multipart body over the same file.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                displayName.ifBlank { file.name },
                file.asRequestBody(mime.toMediaType()),
            )
            .build()
        val (code, text) = executeAuthorized(preferences) { token ->
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
        }
        // Any status outside 2xx becomes an exception whose message comes from apiError, with the
        // HTTP code in the fallback text.
        if (code !in 200..299) error(apiError(text, "参考素材上传失败 HTTP $code"))
        // A 2xx reply whose body is not a JSON object throws JSONException here.
        return JSONObject(text)
    }

    /**
     * Only the id is mandatory and throws when blank; the other fields fall back to placeholder
     * names, a generic media type or 0.
     */
    internal fun parseRemoteAsset(item: JSONObject): RemoteAsset = RemoteAsset(
        id = item.optString("id").trim().ifBlank { error("服务器未返回素材 ID") },
        name = item.optString("name").ifBlank { "未命名素材" },
        category = item.optString("category").ifBlank { "默认" },
        mediaType = item.optString("mediaType").ifBlank { "application/octet-stream" },
        sizeBytes = item.optLong("sizeBytes", 0),
        sourceTaskId = item.optString("sourceTaskId"),
        createdAtMillis = item.optLong("createdAtMillis", 0),
    )

    /**
     * Returns null rather than throwing when the conversation id is blank; individual bad
     * messages, assets and tool calls are skipped so one malformed entry does not drop the whole
     * conversation.
     */
    internal fun parseRemoteConversation(item: JSONObject): RemoteConversation? {
        val id = item.optString("id").trim()
        if (id.isBlank()) return null
        val messagesArray = item.optJSONArray("messages") ?: JSONArray()
        val messages = buildList {
            for (index in 0 until messagesArray.length()) {
                val raw = messagesArray.optJSONObject(index) ?: continue
                val messageId = raw.optString("id").trim()
                val role = raw.optString("role").trim()
                // Messages need a non-blank id and one of exactly three roles; anything else is
                // silently left out.
                if (messageId.isBlank() || role !in setOf("user", "assistant", "system")) continue
                val assetsArray = raw.optJSONArray("assets") ?: JSONArray()
                val assets = buildList {
                    for (assetIndex in 0 until assetsArray.length()) {
                        val asset = assetsArray.optJSONObject(assetIndex) ?: continue
                        // parseRemoteAsset throws on a blank id, and runCatching turns that into a
                        // skipped asset instead of a failed message.
                        runCatching { parseRemoteAsset(asset) }.getOrNull()?.let(::add)
                    }
                }
                add(
                    RemoteChatMessage(
                        id = messageId,
                        role = role,
                        content = raw.optString("content"),
                        taskId = raw.optString("taskId").takeUnless { it == "null" }.orEmpty(),
                        createdAtMillis = raw.optLong("createdAtMillis", 0),
                        assets = assets,
                        taskStatus = raw.optString("taskStatus"),
                        taskErrorMessage = raw.optString("taskErrorMessage")
                            .takeUnless { it == "null" }
                            .orEmpty(),
                    )
                )
            }
        }
        // The first key holding an array wins; if none exists, a single confirmation object is
        // wrapped into a one-element array so the loop below handles both shapes alike.
        val callsArray = item.optJSONArray("toolCalls")
            ?: item.optJSONArray("tool_calls")
            ?: item.optJSONArray("generationToolCalls")
            ?: item.optJSONArray("generation_tool_calls")
            ?: item.optJSONObject("confirmation")?.let { JSONArray().put(it) }
            ?: item.optJSONObject("generationConfirmation")?.let { JSONArray().put(it) }
            ?: JSONArray()
        val toolCalls = buildList {
            for (index in 0 until callsArray.length()) {
                val raw = callsArray.optJSONObject(index) ?: continue
                // Falls back to callId when id is blank, and the result is trimmed afterwards; a
                // call with neither is skipped.
                val id = raw.optString("id").ifBlank { raw.optString("callId") }.trim()
                if (id.isBlank()) continue
                val arguments = raw.optJSONObject("arguments")
                    ?: raw.optJSONObject("args")
                    ?: raw.optJSONObject("parameters")
                    ?: JSONObject()
                add(
                    RemoteChatToolCall(
                        id = id,
                        parentTaskId = raw.optString("parentTaskId"),
                        toolName = raw.optString("name").ifBlank { raw.optString("toolName") },
                        status = raw.optString("status").ifBlank { raw.optString("state") }
                            .ifBlank {
                                // Used only when both status and state are blank. Example:
                                // {"awaiting_confirmation":true} with no status gives
                                // "awaiting_confirmation", while no flag at all gives an empty
                                // status.
                                if (raw.optBoolean("awaitingConfirmation", false) ||
                                    raw.optBoolean("awaiting_confirmation", false)
                                ) "awaiting_confirmation" else ""
                            },
                        prompt = arguments.optString("prompt").ifBlank { raw.optString("prompt") },
                        modelDisplayName = raw.optString("modelDisplayName")
                            .ifBlank { raw.optString("model") },
                        quotedCredits = raw.optDouble(
                            "quotedCredits",
                            raw.optDouble("quoted_credits", raw.optDouble("credits", 0.0)),
                        ),
                        childTaskId = raw.optString("childTaskId"),
                        childTaskStatus = raw.optString("childTaskStatus"),
                        errorMessage = chatGenerationErrorText(raw.optString("errorMessage")),
                        aspectRatio = arguments.optString("aspect_ratio"),
                        resolution = arguments.optString("resolution"),
                        quality = arguments.optString("quality"),
                        durationSeconds = arguments.optInt("duration", 0),
                        cardNumber = raw.optInt("cardNumber", 0),
                    )
                )
            }
        }
        // A missing title becomes the default new-conversation label; timestamps default to 0.
        return RemoteConversation(
            id = id,
            title = item.optString("title").ifBlank { "新对话" },
            modelId = item.optString("modelId"),
            systemPrompt = item.optString("systemPrompt"),
            createdAtMillis = item.optLong("createdAtMillis", 0),
            updatedAtMillis = item.optLong("updatedAtMillis", 0),
            messages = messages,
            toolCalls = toolCalls,
        )
    }

    // Runs the download on the IO dispatcher; failures are returned inside the Result.
    private suspend fun downloadAuthorized(
        preferences: PreferencesManager,
        path: String,
        output: File,
        httpClient: OkHttpClient,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Every exception inside, including a failed token check from getOrThrow, becomes
        // Result.failure instead of propagating.
        runCatching {
            val request = Request.Builder()
                .url(preferences.remoteContentUrl.trimEnd('/') + path)
                .header("Authorization", "Bearer ${AppAccountApi.ensureValid(preferences, false).getOrThrow().accessToken}")
                .build()
            // use closes the response even when the status check or a body read throws.
            httpClient.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "HTTP ${response.code}" }
                // A missing body is reported as the same HTTP code message as a failed status.
                val input = response.body?.byteStream() ?: error("HTTP ${response.code}")
                // Creates missing parent directories; an existing file at output is overwritten.
                output.parentFile?.mkdirs()
                input.use { stream ->
                    output.outputStream().use { stream.copyTo(it) }
                }
            }
            // The nested use calls evaluate to the Long byte count from copyTo, so an explicit
            // Unit is needed to make the Result type Result<Unit>.
            Unit
        }
    }
}
