/*
 * Holds everything needed to produce a chat model reply as a coroutine body called with a
 * CoroutineScope and a continuation that expects a ChatModelReply. Its fields are the request
 * inputs (attachments, API config, model options, history snapshot, request text) and Compose
 * state it shares with the screen (typing flag, thinking steps and status, streaming reasoning,
 * message list). The Ref.ObjectRef fields and the LinkedHashSet pass the caller's own objects, so
 * writes through them show up outside. Each invoke goes through create, which builds a fresh
 * instance bound to the given continuation and stores the scope, then starts that instance.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ApiConfig
import com.calsatec.model.CapabilityProvider
import com.calsatec.model.ChatConversation
import com.calsatec.model.ModelCapability
import com.calsatec.model.ModelRuntimeStats
import java.util.LinkedHashSet
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

// Suspend lambda that produces the chat model reply.
// It holds the captured values, creates new instances, and runs the lambda through invoke.
internal class ReplyFetcher(
    private val selectedAttachments: List<UiChatAttachment>,
    private val api: ApiConfig?,
    private val chatCapability: ModelCapability,
    private val requestedVideoSendMode: String?,
    private val requestedReasoningLevel: String?,
    private val requestAppToolsEnabled: Boolean,
    private val prefsManager: PreferencesManager,
    private val requestModelName: String?,
    private val runtimeEndpoint: Ref.ObjectRef<String>,
    private val rawResponse: Ref.ObjectRef<String>,
    private val processingSteps: LinkedHashSet<String>,
    private val requestConversationId: String,
    private val chatRequestId: String,
    private val screenActive: MutableState<Boolean>,
    private val currentConversationId: MutableState<String>,
    private val isTyping: MutableState<Boolean>,
    private val thinkingSteps: MutableState<List<String>>,
    private val thinkingStatus: MutableState<String>,
    private val context: Context,
    private val runtimeProtocol: Ref.ObjectRef<String>,
    private val capabilityProvider: CapabilityProvider,
    private val requestConversation: ChatConversation,
    private val historySnapshot: List<UiChatMessage>,
    private val requestText: String,
    private val previousRuntime: ModelRuntimeStats?,
    private val streamingReasoning: MutableState<String>,
    private val messages: SnapshotStateList<UiChatMessage>,
    private val streamingMessageId: String,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<ChatModelReply>, Any?> {
    // Scope object handed over by create
    private var launchScope: Any? = null

    // Builds a new instance with the same captured references and the given continuation as its
    // completion, then records the first argument as its scope; the current instance is left
    // unchanged.
    override fun create(any: Any?, continuation: Continuation<*>): Continuation<kotlin.Unit> {
        // The cast is unchecked because of type erasure, so a wrongly typed continuation would not
        // fail at this point.
        @Suppress("UNCHECKED_CAST")
        val streamTyped = ReplyFetcher(
            selectedAttachments, api, chatCapability, requestedVideoSendMode, requestedReasoningLevel,
            requestAppToolsEnabled, prefsManager, requestModelName, runtimeEndpoint, rawResponse,
            processingSteps, requestConversationId, chatRequestId, screenActive, currentConversationId,
            isTyping, thinkingSteps, thinkingStatus, context, runtimeProtocol, capabilityProvider,
            requestConversation, historySnapshot, requestText, previousRuntime, streamingReasoning,
            messages, streamingMessageId, continuation as Continuation<Any?>
        )
        // The scope is not a constructor parameter, so it has to be set after construction; until
        // then a new instance holds null here.
        streamTyped.launchScope = any
        return streamTyped
    }

    // Every call starts a separate run on a new instance, so two calls never share launchScope or
    // completion.
    override fun invoke(coroutineScope: CoroutineScope, continuation: Continuation<ChatModelReply>): Any? {
        // invokeSuspend is started with Unit as its initial result, and its return value goes back
        // unchanged: either the finished value or the coroutine suspension marker.
        return (create(coroutineScope, continuation) as ReplyFetcher).invokeSuspend(kotlin.Unit)
    }
}
