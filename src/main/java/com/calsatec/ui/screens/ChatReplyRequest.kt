/*
 * Wraps one chat request in a single fallback from streaming to non-streaming. `executeOnce` does
 * the work and learns from its last argument whether streaming may be given up. The caller owns
 * the `streamingUnsupported` ref and the UI state objects, and this code passes them through
 * unchanged. When the first result counts as a streaming refusal, the ref is flipped, a status is
 * published and one more attempt runs.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calsatec.data.ChatProtocolFamily
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ApiConfig
import com.calsatec.model.CapabilityProvider
import com.calsatec.model.ChatConversation
import com.calsatec.model.ModelCapability
import com.calsatec.model.ModelRuntimeStats
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

// Runs one request attempt; if streaming may be dropped and the endpoint refuses it,
// marks streaming as unsupported, reports it and retries once without streaming.
private suspend fun executeRequest(
    streamingUnsupported: Ref.BooleanRef,
    attachments: List<UiChatAttachment>,
    config: ApiConfig,
    outputRef: Ref.ObjectRef<String>,
    errorRef: Ref.ObjectRef<String>,
    preferences: PreferencesManager,
    model: String,
    forceStream: Boolean,
    capability: ModelCapability,
    provider: CapabilityProvider,
    baseUrl: String,
    preparedAttachments: Ref.ObjectRef<List<PreparedChatAttachment>>,
    currentConversation: ChatConversation,
    messages: List<UiChatMessage>,
    userText: String,
    seenIds: LinkedHashSet<String>,
    requestTag: String,
    requestId: String,
    isSending: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    isWaiting: MutableState<Boolean>,
    logLines: MutableState<List<String>>,
    partialReply: MutableState<String>,
    stats: ModelRuntimeStats,
    httpClient: OkHttpClient,
    authToken: String,
    scope: CoroutineScope,
    inputText: MutableState<String>,
    chatList: SnapshotStateList<UiChatMessage>,
    systemPrompt: String,
    debug: Boolean,
    verbose: Boolean,
    trimHistory: Boolean,
    skipStreaming: Boolean,
    requestFamily: ChatProtocolFamily? = null,
    serviceTagOverride: String = ""
): Triple<Int, String, ChatProtocolFamily> {
    // Fallback is allowed only if streaming is not already marked unsupported, there are no
    // attachments and `skipStreaming` is false. For example, one attachment makes this false, so
    // the first result is returned as it is.
    val allowStreamingFallback = !streamingUnsupported.element && attachments.isEmpty() && !skipStreaming
    val firstResult = executeOnce(debug, verbose, trimHistory, skipStreaming, config, outputRef, errorRef, preferences, model, forceStream, capability, provider, serviceTagOverride, requestFamily, baseUrl, preparedAttachments, currentConversation, messages, userText, seenIds, requestTag, requestId, isSending, statusMessage, isWaiting, logLines, partialReply, stats, httpClient, authToken, scope, inputText, chatList, systemPrompt, allowStreamingFallback)
    // This early return covers two cases: fallback is not allowed, or
    // `shouldRetryChatWithoutStreaming` does not accept the first result's Int and String as a
    // refusal.
    if (!allowStreamingFallback || !shouldRetryChatWithoutStreaming(firstResult.first, firstResult.second)) {
        return firstResult
    }
    // The shared ref is set before retrying. Any later call given the same ref then computes
    // `allowStreamingFallback` as false and skips this retry path.
    streamingUnsupported.element = true
    // The status uses the same request tag and id, so the UI ties it to this request.
    publishStatus(seenIds, preferences, requestTag, requestId, isSending, statusMessage, isWaiting, logLines, partialReply, "\u5f53\u524d\u63a5\u53e3\u4e0d\u652f\u6301\u6d41\u5f0f\u56de\u590d\uff0c\u6b63\u5728\u5207\u6362\u517c\u5bb9\u6a21\u5f0f...")
    // Passing false here stops the second attempt from falling back again, so there are at most
    // two attempts. Its result is returned unchecked.
    return executeOnce(debug, verbose, trimHistory, skipStreaming, config, outputRef, errorRef, preferences, model, forceStream, capability, provider, serviceTagOverride, requestFamily, baseUrl, preparedAttachments, currentConversation, messages, userText, seenIds, requestTag, requestId, isSending, statusMessage, isWaiting, logLines, partialReply, stats, httpClient, authToken, scope, inputText, chatList, systemPrompt, false)
}
