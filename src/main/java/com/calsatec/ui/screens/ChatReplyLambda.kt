/*
 * Produces one assistant reply for a stored chat request and returns its text, tool calls and
 * attachments. invoke reads the conversation, the active chat config and the user turn whose id is
 * "user-" plus the request id. It then takes one of three paths. A server-managed model with an
 * account session submits a task and polls it. Any other config goes to executeRequestOnce, which
 * either compiles a provider request and streams it through executeStreamingCall, or, for
 * server-managed configs, runs it through RemoteChatRelay. Progress is pushed into the shared
 * Compose states passed to the constructor, through publishStatus and
 * publishPartialAssistantMessage.
 */
package com.calsatec.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calsatec.data.ChatProtocolAdapter
import com.calsatec.data.boundedChatSeed
import com.calsatec.data.ChatProtocolFamily
import com.calsatec.data.CompiledChatRequest
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RemoteChatRelay
import com.calsatec.data.UnifiedAppApi
import com.calsatec.model.ApiConfig
import com.calsatec.model.CapabilityProvider
import com.calsatec.model.ChatConversation
import com.calsatec.model.ModelCapability
import com.calsatec.model.ModelRuntimeStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit

// The reply request lambda created in ChatScreen's sendMessage. It runs the chat request either
// directly against the provider (streaming the response and retrying on network failure) or
// through the server-side chat relay.
internal class ChatReplyLambda(
    val requestedVideoSendMode: String,
    val prefsManager: PreferencesManager,
    val processingSteps: LinkedHashSet<String>,
    private val requestConversationId: String,
    private val chatRequestId: String,
    private val screenActive: MutableState<Boolean>,
    private val currentConversationId: MutableState<String>,
    private val isTyping: MutableState<Boolean>,
    private val thinkingSteps: MutableState<List<String>>,
    private val thinkingStatus: MutableState<String>,
    private val streamingReasoning: MutableState<String>,
    private val messages: SnapshotStateList<UiChatMessage>,
    private val streamingMessageId: String,
) : suspend (CoroutineScope) -> ChatModelReply {
    /**
     * One reply for the conversation's request: the stored user turn and its attachments, the
     * conversation's reasoning level and tools, sent with the current chat config.
     */
    override suspend fun invoke(scope: CoroutineScope): ChatModelReply {
        // The conversation is looked up again by id at call time, so a conversation deleted before
        // the request runs fails with an error instead of sending.
        val conversation = prefsManager.chatConversations.firstOrNull { it.id == requestConversationId }
            ?: error("对话不存在")
        val config = prefsManager.getCurrentChatApiForConversation() ?: error("请先在设置中选择对话模型")
        val model = config.selectedModel
        // The turn is matched by its request-derived id, and lastOrNull takes the latest one if
        // the id repeats; when none matches, the text is empty and there are no attachments.
        val userMessage = conversation.messages.lastOrNull { it.id == "user-$chatRequestId" }
        // The history drops only the matched user turn, which is sent separately as the latest
        // message. When userMessage is null, no id equals null, so every stored message stays in
        // the history.
        val history = conversation.messages.filter { it.id != userMessage?.id }.map { it.toUiMessage() }
        val attachments = userMessage?.attachments.orEmpty()
            .map { UiChatAttachment(android.net.Uri.parse(it.uri), it.mimeType, it.displayName) }
        // Each attachment is read fully into memory as base64 on the IO dispatcher, because
        // prepareChatAttachment does blocking content-resolver reads.
        val prepared = withContext(Dispatchers.IO) { attachments.map { prepareChatAttachment(prefsManager.appContext, it) } }
        // hasVideo decides both the video analysis flag and whether a direct video payload is
        // attempted; the send mode can still turn the latter off.
        val hasVideo = attachments.any { it.isVideo }
        val capability = ModelCapability(category = "chat")
        val provider = CapabilityProvider()
        // A server-managed model with a signed-in account goes through the account's conversations;
        // the task id is stored on the request, so ChatRequestWorker can finish it if the app goes.
        if (config.isServerManagedChatApi() && prefsManager.appAccountSession != null) {
            // The history is reduced to role/text pairs through boundedChatSeed before submission.
            // getOrThrow turns a failed submission into an exception that ends invoke.
            val submit = UnifiedAppApi.submitChat(
                prefsManager, config.billingModelKey.ifBlank { config.id }, conversation.id,
                conversation.serverConversationId, conversation.name, conversation.systemPrompt, chatRequestId,
                userMessage?.text.orEmpty(), boundedChatSeed(history.map { it.role to it.text }), userMessage?.attachments.orEmpty(),
                conversation.reasoningLevel, conversation.appToolsEnabled
            ) {}.getOrThrow()
            // The task id and remote URL are saved before the first poll, so they are already
            // stored while the loop below waits.
            prefsManager.saveChatConversationRelayJob(requestConversationId, chatRequestId, submit.taskId, prefsManager.remoteContentUrl)
            // The loop ends only on a terminal status, or when a task lookup throws or the
            // coroutine is cancelled; it has no attempt limit.
            while (true) {
                val state = UnifiedAppApi.task(prefsManager, submit.taskId).getOrThrow()
                when (state.status) {
                    "succeeded" -> return ChatModelReply(state.resultText)
                    "failed", "cancelled", "canceled" -> error(state.errorMessage.ifBlank { "模型回复失败" })
                    else -> {
                        // Any status other than succeeded or a failure is treated as still
                        // running. Only "queued" gets the queue text, and every other status shows
                        // the thinking text.
                        publishStatus(
                            processingSteps, prefsManager, requestConversationId, chatRequestId, screenActive,
                            currentConversationId, isTyping, thinkingSteps, thinkingStatus,
                            if (state.status == "queued") "任务已排队" else "模型正在思考"
                        )
                        // Polls every 1.5 s, so a task that takes 30 s is checked about 20 times.
                        kotlinx.coroutines.delay(1_500L)
                    }
                }
            }
        }
        // The 180 s read timeout bounds the wait between reads, which suits streams that can pause
        // for long while the model reasons.
        val client = OkHttpClient.Builder().readTimeout(180, TimeUnit.SECONDS).build()
        // Direct video is sent unless the send mode is "frames", and reasoning is allowed unless
        // the level is "default". Streaming is enabled only for configs that are not
        // server-managed, which are the ones compiled for the provider.
        val (code, responseBody, family) = executeRequestOnce(
            includeDirectVideo = hasVideo && requestedVideoSendMode != "frames",
            includeDirectFiles = true,
            allowReasoning = conversation.reasoningLevel != "default",
            allowTools = conversation.appToolsEnabled,
            config = config,
            currentEndpoint = arrayOfNulls(1),
            currentProtocolFamily = arrayOfNulls(1),
            relayPrefs = prefsManager,
            reasoningEffort = conversation.reasoningLevel,
            videoAnalysis = hasVideo,
            capability = capability,
            provider = provider,
            endpointOverride = "",
            forcedFamily = ChatProtocolAdapter.resolveFamily(config.protocol, capability, model),
            model = model,
            preparedAttachments = arrayOf(prepared),
            conversation = conversation,
            history = history,
            latestMessageText = userMessage?.text.orEmpty(),
            processingSteps = processingSteps,
            requestConversationId = requestConversationId,
            chatRequestId = chatRequestId,
            screenActive = screenActive,
            currentConversationId = currentConversationId,
            isTyping = isTyping,
            thinkingSteps = thinkingSteps,
            thinkingStatus = thinkingStatus,
            stats = prefsManager.getModelRuntimeStats("chat", config.baseUrl, model),
            client = client,
            requestedVideoSendMode = requestedVideoSendMode,
            scope = scope,
            streamingReasoning = streamingReasoning,
            messages = messages,
            streamingMessageId = streamingMessageId,
            enableStreaming = !config.isServerManagedChatApi(),
        )
        // Non-2xx results, including the synthetic 422 from the video check, become an exception.
        // The provider's error.message is used when present, otherwise the text is, for example,
        // "HTTP 503".
        if (code !in 200..299) {
            val message = runCatching { JSONObject(responseBody).optJSONObject("error")?.optString("message") }.getOrNull()
            error(message.orEmpty().ifBlank { "HTTP $code" })
        }
        // Whatever family produced the body, normalizeResponse is given that family, and its
        // result is read with the content, tool_calls and attachments keys.
        val normalized = JSONObject(ChatProtocolAdapter.normalizeResponse(responseBody, family))
        // Content can be a plain string or an array of parts. Parts are joined without separators,
        // so [{"text":"Hi"},{"text":" there"}] gives "Hi there", and parts without text add
        // nothing.
        val text = when (val content = normalized.opt("content")) {
            is String -> content
            is JSONArray -> (0 until content.length()).joinToString("") { content.optJSONObject(it)?.optString("text").orEmpty() }
            else -> ""
        }
        // Only entries with a function object become tool calls, and the arguments stay as the raw
        // string for the caller to parse.
        val toolCalls = normalized.optJSONArray("tool_calls")?.let { calls ->
            (0 until calls.length()).mapNotNull { calls.optJSONObject(it)?.optJSONObject("function") }
                .map { ChatAppToolCall(it.optString("name"), it.optString("arguments")) }
        }.orEmpty()
        val replyAttachments = normalized.optJSONArray("attachments")?.let { list ->
            (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map {
                // When mime_type is blank, the type is guessed from the filename, so an entry with
                // only "a.png" still gets a MIME type.
                UiChatAttachment(android.net.Uri.parse(it.optString("url")), it.optString("mime_type").ifBlank { guessChatMimeType(it.optString("filename")) }, it.optString("filename"))
            }
        }.orEmpty()
        return ChatModelReply(text, toolCalls, replyAttachments)
    }

    /**
     * Returns the HTTP status, the response body and the protocol family that body is in, so that
     * invoke can normalize it. The currentEndpoint and currentProtocolFamily arrays are one-slot
     * out parameters that it fills.
     */
    private suspend fun executeRequestOnce(
        includeDirectVideo: Boolean,
        includeDirectFiles: Boolean,
        allowReasoning: Boolean,
        allowTools: Boolean,
        config: ApiConfig,
        currentEndpoint: Array<String?>,
        currentProtocolFamily: Array<String?>,
        relayPrefs: PreferencesManager,
        reasoningEffort: String,
        videoAnalysis: Boolean,
        capability: ModelCapability,
        provider: CapabilityProvider,
        endpointOverride: String,
        forcedFamily: ChatProtocolFamily,
        model: String,
        preparedAttachments: Array<List<PreparedChatAttachment>?>,
        conversation: ChatConversation,
        history: List<UiChatMessage>,
        latestMessageText: String,
        processingSteps: LinkedHashSet<String>,
        requestConversationId: String,
        chatRequestId: String,
        screenActive: MutableState<Boolean>,
        currentConversationId: MutableState<String>,
        isTyping: MutableState<Boolean>,
        thinkingSteps: MutableState<List<String>>,
        thinkingStatus: MutableState<String>,
        stats: ModelRuntimeStats,
        client: OkHttpClient,
        requestedVideoSendMode: String,
        scope: CoroutineScope,
        streamingReasoning: MutableState<String>,
        messages: SnapshotStateList<UiChatMessage>,
        streamingMessageId: String,
        enableStreaming: Boolean,
    ): Triple<Int, String, ChatProtocolFamily> {
        // The body is built once in a common chat shape, and only preparedAttachments[0] is read;
        // on the direct path, ChatProtocolAdapter.compile then converts it for the provider.
        val body = ChatScreenReplyRequest.buildRequestBody(
            preparedAttachments[0].orEmpty(),
            conversation,
            history,
            latestMessageText,
            model,
            reasoningEffort,
            includeDirectVideo,
            includeDirectFiles,
            allowReasoning,
            allowTools
        )
        // The stream flag is added to the common body before compilation; the Accept header below
        // is added under the same condition.
        if (enableStreaming) {
            body.put("stream", true)
        }
        val requestBodyJson = body.toString()
        if (!config.isServerManagedChatApi()) {
            val compiledRequest = ChatProtocolAdapter.compile(
                config.baseUrl,
                config.apiKey,
                config.protocol,
                capability,
                provider,
                requestBodyJson,
                if (allowReasoning) reasoningEffort else "default",
                endpointOverride.ifBlank {
                    // With no override, the last verified endpoint is reused, except for direct
                    // video requests, which pass a blank endpoint.
                    if (includeDirectVideo) "" else stats.verifiedEndpoints.lastOrNull().orEmpty()
                },
                forcedFamily
            )
            currentEndpoint[0] = compiledRequest.endpoint
            // The family is stored as its enum name in lower case, so OPENAI_CHAT is recorded as
            // "openai_chat".
            currentProtocolFamily[0] = compiledRequest.family.name.lowercase(Locale.ROOT)
            // If the compiled body lost the video payload, no request is made and a synthetic 422
            // error body is returned. invoke then raises that body's message.
            if (includeDirectVideo && !compiledChatRequestContainsVideo(compiledRequest.bodyJson)) {
                val error = JSONObject()
                    .put("error", JSONObject().put("message", "协议 ${compiledRequest.family} 在转换请求时未保留视频载荷"))
                    .toString()
                Log.w("ExampleApp-CHAT", "skip request: compiled video payload missing family=${compiledRequest.family} endpoint=${compiledRequest.endpoint}")
                // The compiled family is returned so that the error body is paired with the family
                // that dropped the video.
                return Triple(422, error, compiledRequest.family)
            }
            // The compiled body, not requestBodyJson, is sent, because its shape belongs to the
            // chosen provider family.
            val outboundBody = compiledRequest.bodyJson.toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(compiledRequest.endpoint)
                .apply { compiledRequest.headers.forEach { (key, value) -> header(key, value) } }
                .apply {
                    // Accept is set to text/event-stream only when streaming, matching the stream
                    // flag in the body.
                    if (enableStreaming) header("Accept", "text/event-stream")
                }
                .post(outboundBody)
                .build()
            // Logs the body size in UTF-8 bytes, not its content, which can hold base64
            // attachments.
            Log.d(
                "ExampleApp-CHAT",
                "request family=${compiledRequest.family} endpoint=${compiledRequest.endpoint} model=$model " +
                "reasoning=$allowReasoning tools=$allowTools stream=$enableStreaming " +
                "directVideo=$includeDirectVideo directFiles=$includeDirectFiles " +
                    "bodyBytes=${compiledRequest.bodyJson.toByteArray(Charsets.UTF_8).size}"
            )
            // Taken once before retries, so a later attempt's elapsed times in the logs include
            // the earlier failed attempts.
            val requestStartedAt = System.currentTimeMillis()
            // Each retry reuses the same built Request and first calls the callback, which shows
            // the attempt number against 3 in the status text.
            return retryChatNetworkRequest(
                { attempt, error ->
                    publishStatus(
                        processingSteps, relayPrefs, requestConversationId, chatRequestId, screenActive,
                        currentConversationId, isTyping, thinkingSteps, thinkingStatus,
                        "网络暂时不可用，正在自动重试 $attempt/3..."
                    )
                    Log.w("ExampleApp-CHAT", "network request retry $attempt", error)
                },
                {
                    // A fresh Call is created on every attempt, because an OkHttp Call can be
                    // executed only once.
                    executeStreamingCall(
                        client,
                        request,
                        includeDirectVideo,
                        requestedVideoSendMode,
                        enableStreaming,
                        compiledRequest,
                        requestStartedAt,
                        streamingReasoning,
                        requestConversationId,
                        messages,
                        streamingMessageId,
                        screenActive,
                        currentConversationId,
                        thinkingStatus
                    )
                }
            )
        }

        // The relay path records the relay jobs endpoint and a fixed family name only for
        // reporting; RemoteChatRelay does the request itself.
        currentEndpoint[0] = config.baseUrl.trimEnd('/') + "/api/v1/chat-relay/jobs"
        currentProtocolFamily[0] = "huiyu_chat_relay"
        val relayModelKey = config.billingModelKey.ifBlank { config.id }
        // The uncompiled common body is parsed back into JSON and sent as it is, with no stream
        // flag.
        val relayRequestBody = JSONObject(requestBodyJson)
        // Disabled reasoning is sent to the relay as "auto", while the direct path passes
        // "default" to compile.
        val relayReasoningEffort = if (allowReasoning) reasoningEffort else "auto"
        val result = RemoteChatRelay.execute(
            relayPrefs,
            relayModelKey,
            relayRequestBody,
            relayReasoningEffort,
            { message ->
                if (message.isNotBlank()) {
                    // Blank relay messages are dropped, so the status keeps its last text.
                    publishStatus(
                        processingSteps, relayPrefs, requestConversationId, chatRequestId, screenActive,
                        currentConversationId, isTyping, thinkingSteps, thinkingStatus, message
                    )
                }
            },
            { relayJobId, relayBaseUrl ->
                relayPrefs.saveChatConversationRelayJob(requestConversationId, chatRequestId, relayJobId, relayBaseUrl)
            },
            videoAnalysis
        ).getOrThrow()
        // A successful relay result is always reported as 200 in OpenAI chat format; relay
        // failures surface only as exceptions from getOrThrow.
        return Triple(200, result.responseJson, ChatProtocolFamily.OPENAI_CHAT)
    }

    /** 直连 API 的流式执行器：从 SSE 拼接文本，并把正在接收的内容写入占位消息。 */
    private suspend fun executeStreamingCall(
        client: OkHttpClient,
        request: Request,
        includeDirectVideo: Boolean,
        requestedVideoSendMode: String,
        enableStreaming: Boolean,
        compiledRequest: CompiledChatRequest,
        requestStartedAt: Long,
        streamingReasoning: MutableState<String>,
        requestConversationId: String,
        messages: SnapshotStateList<UiChatMessage>,
        streamingMessageId: String,
        screenActive: MutableState<Boolean>,
        currentConversationId: MutableState<String>,
        thinkingStatus: MutableState<String>,
    ): Triple<Int, String, ChatProtocolFamily> {
        val streamingCall = client.newCall(request)
        // Only direct video in "auto" send mode gets a 75 s cap, and it covers the whole call
        // rather than a single read.
        if (includeDirectVideo && requestedVideoSendMode == "auto") {
            streamingCall.timeout().timeout(75L, TimeUnit.SECONDS)
        }
        // use closes the response whether the branch returns early or reads the whole stream.
        return streamingCall.execute().use { response ->
            val responseBodySource = response.body
            // Non-streaming calls, HTTP errors and empty bodies are read whole, with no SSE
            // parsing; the log keeps at most 1800 characters of the body.
            if (!enableStreaming || !response.isSuccessful || responseBodySource == null) {
                val text = responseBodySource?.string().orEmpty()
                Log.d(
                    "ExampleApp-CHAT",
                    "response code=${response.code} family=${compiledRequest.family} elapsedMs=${System.currentTimeMillis() - requestStartedAt} body=${text.take(1800)}"
                )
                return@use Triple(response.code, text, compiledRequest.family)
            }
            // rawSse keeps every line read, so that a stream with no usable events can still be
            // returned as it was received.
            val rawSse = StringBuilder()
            val accumulated = StringBuilder()
            // The stream is read line by line until EOF, and each line blocks up to the client's
            // read timeout.
            val source = responseBodySource.source()
            // Time of the last partial message update.
            var lastDraftUpdateAt = 0L
            // streamError and completedPayload keep the last matching event, so a later error or
            // completed event replaces an earlier one.
            var streamError = ""
            var completedPayload = ""
            while (true) {
                val line = source.readUtf8Line() ?: break
                rawSse.append(line).append('\n')
                // Only data: lines are used, with the prefix matched case-insensitively; event:,
                // id: and blank lines are kept in rawSse but otherwise skipped.
                if (!line.startsWith("data:", ignoreCase = true)) continue
                // substringAfter(':') removes "data", and trim removes the space, so "data: {...}"
                // yields "{...}".
                val data = line.substringAfter(':').trim()
                if (data.isBlank() || data == "[DONE]") continue
                // Payloads that are not JSON objects are skipped instead of ending the stream.
                val event = runCatching { JSONObject(data) }.getOrNull() ?: continue
                val type = event.optString("type")
                if (type == "response.completed") {
                    // A response.completed event carries the full response object, which later
                    // takes precedence over the text built from the deltas.
                    completedPayload = event.optJSONObject("response")?.toString().orEmpty()
                }
                // Any event type containing "error" sets the error text, taken from error.message
                // or, when that is blank, from the top-level message.
                if (type.contains("error", ignoreCase = true)) {
                    streamError = event.optJSONObject("error")?.optString("message").orEmpty()
                        .ifBlank { event.optString("message") }
                }
                val reasoningDelta = extractChatStreamReasoningDelta(event)
                // Every reasoning delta is appended as it arrives, whether or not text has started.
                if (reasoningDelta.isNotEmpty()) {
                    // State writes are moved to the main dispatcher, since the loop runs on the
                    // blocking network thread.
                    withContext(Dispatchers.Main.immediate) {
                        streamingReasoning.value = streamingReasoning.value + reasoningDelta
                    }
                }
                val delta = extractChatStreamTextDelta(event)
                if (delta.isNotEmpty()) {
                    if (accumulated.isEmpty()) {
                        Log.d("ExampleApp-CHAT", "first stream text family=${compiledRequest.family} elapsedMs=${System.currentTimeMillis() - requestStartedAt}")
                    }
                    accumulated.append(delta)
                    val now = System.currentTimeMillis()
                    // Draft updates are throttled to one per 60 ms. Because lastDraftUpdateAt
                    // starts at 0, the first delta always publishes; after that, deltas at +30 ms
                    // are skipped and one at +70 ms publishes.
                    if (now - lastDraftUpdateAt >= 60L) {
                        publishPartialAssistantMessage(
                            requestConversationId, messages, streamingMessageId, screenActive,
                            currentConversationId, thinkingStatus, accumulated.toString()
                        )
                        lastDraftUpdateAt = now
                    }
                }
            }
            // Result precedence is completed payload, then streamed text, then stream error, then
            // raw SSE text.
            if (completedPayload.isNotBlank()) {
                Triple(response.code, completedPayload, compiledRequest.family)
            } else if (accumulated.isNotBlank()) {
                // Publishes once more after the loop, because the throttle may have skipped the
                // last deltas.
                publishPartialAssistantMessage(
                    requestConversationId, messages, streamingMessageId, screenActive,
                    currentConversationId, thinkingStatus, accumulated.toString()
                )
                // Streamed text is wrapped in a minimal OpenAI chat body and returned with
                // OPENAI_CHAT, so invoke normalizes it in that family.
                val responseBody = JSONObject()
                    .put(
                        "choices",
                        JSONArray().put(
                            JSONObject().put(
                                "message",
                                JSONObject()
                                    .put("role", "assistant")
                                    .put("content", accumulated.toString())
                            )
                        )
                    )
                    .toString()
                Triple(response.code, responseBody, ChatProtocolFamily.OPENAI_CHAT)
            } else if (streamError.isNotBlank()) {
                val errorBody = JSONObject()
                    .put("error", JSONObject().put("message", streamError))
                    .toString()
                // A stream that ended with only an error is returned with its HTTP code, which can
                // be 200. invoke then reads the error object's missing content as empty text.
                Triple(response.code, errorBody, compiledRequest.family)
            } else {
                // With no completed payload, text or error, the raw stream is returned unchanged.
                Triple(response.code, rawSse.toString().trim(), compiledRequest.family)
            }
        }
    }

}

/** Reads an attachment into the payloads the request body takes: a data URL for images and videos, the file for others. */
internal fun prepareChatAttachment(context: android.content.Context, attachment: UiChatAttachment): PreparedChatAttachment {
    // An unreadable URI gives zero bytes instead of failing, which produces a data URL with an
    // empty payload.
    val bytes = context.contentResolver.openInputStream(attachment.uri)?.use { it.readBytes() } ?: ByteArray(0)
    // NO_WRAP keeps the base64 on one line, so the data URL has no embedded newlines.
    val dataUrl = "data:${attachment.mimeType};base64," + android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
    // Images and videos go in directDataUrl and every other type goes in fileDataUrl, with the
    // same data URL format for both.
    return if (attachment.isImage || attachment.isVideo) PreparedChatAttachment(attachment, directDataUrl = dataUrl)
    else PreparedChatAttachment(attachment, fileDataUrl = dataUrl)
}
