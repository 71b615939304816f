/*
 * Supplies the chat send path: it imports attachments and manages the @-references to them in the
 * input, parses streamed model events, publishes progress, retries network calls, builds the app
 * tool schema, and sends one user turn through launchWaitingChatStream. A turn is first written to
 * PreferencesManager under a fresh request id. ChatRequestWorker is then enqueued, and the reply
 * runs inside ChatRequestRuntime. publishStatus and publishPartialAssistantMessage always persist
 * or build their update, but they touch the shared Compose state only while screenActive is true
 * and the open conversation id equals the request's. The finished reply is stored before the same
 * check decides whether it replaces the streaming placeholder on screen.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import coil.compose.AsyncImage
import com.calsatec.data.ChatRequestRuntime
import com.calsatec.data.ChatRequestWorker
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ChatConversation
import com.calsatec.model.ChatConversationMessage
import com.calsatec.model.ChatMediaAttachment
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Parts of the chat send path that no file holds under any name, written from their callers
// (ChatInputContent, ChatReplyLambda, ChatScreenReplyRequest, the attachment actions).

/** The rows of the chat list: UiChatMessage or ChatGenerationToolCall. */
internal typealias ChatVisualItem = Any

/**
 * Media shown in a chat row; thumbnailUrl is preferred over imageUrl, and icon is used only by the
 * badge below.
 */
internal data class ChatMediaRecipe(
    val imageUrl: String?,
    val thumbnailUrl: String?,
    val icon: String?
)

@Composable
internal fun ChatMediaThumb(recipe: ChatMediaRecipe, modifier: Modifier) {
    /**
     * Loads the thumbnail when present and otherwise the full image, cropped to fill the
     * modifier's bounds; a recipe with both URLs null gives the loader a null model.
     */
    AsyncImage(
        model = recipe.thumbnailUrl ?: recipe.imageUrl,
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop
    )
}

@Composable
internal fun ChatSpecialGlyphGifBadge(recipe: ChatMediaRecipe, modifier: Modifier) {
    // A null or blank thumbnailUrl shows the icon as text, and an empty string when icon is null;
    // otherwise it falls back to the same cropped thumbnail.
    if (recipe.thumbnailUrl.isNullOrBlank()) Text(recipe.icon.orEmpty(), modifier = modifier)
    else ChatMediaThumb(recipe, modifier)
}

/** "@图片1", "@视频2", "@文件3": a pending attachment named by its place in the list. */
internal val ChatMediaReferenceRegex = Regex("@(图片|视频|音频|文件)\\d+")

/**
 * One entry offered in the mention picker, holding the label that insertWaitingMention writes into
 * the input.
 */
internal data class ChatReferenceCandidate(val label: String)

/**
 * The number is the 1-based place in the whole pending list, not a count within the kind, so
 * [file, image] gives the file number 1 and the image number 2.
 */
private fun chatReferenceLabel(attachment: UiChatAttachment, index: Int): String = when {
    attachment.isImage -> "@图片${index + 1}"
    attachment.isVideo -> "@视频${index + 1}"
    attachment.isAudio -> "@音频${index + 1}"
    else -> "@文件${index + 1}"
}

/**
 * Yields exactly one candidate per attachment, in list order, so a candidate's number maps
 * straight back to its index.
 */
internal fun waitingReferenceCandidates(attachments: List<UiChatAttachment>): List<ChatReferenceCandidate> =
    attachments.mapIndexed { index, attachment -> ChatReferenceCandidate(chatReferenceLabel(attachment, index)) }

/** Replaces the "@" token before the cursor with the label and a space; the cursor goes after it. */
internal fun insertWaitingMention(value: TextFieldValue, label: String): TextFieldValue {
    // The cursor is clamped to the text length so that take and substring stay in range when the
    // selection lies past the end.
    val cursor = value.selection.end.coerceAtMost(value.text.length)
    // With no '@' before the cursor, tokenStart equals the cursor and the label is inserted there.
    // For example, "hi @im" with the cursor at 6 finds '@' at 3, so text becomes "hi " + label + "
    // ".
    val tokenStart = value.text.take(cursor).lastIndexOf('@').takeIf { it >= 0 } ?: cursor
    val text = value.text.substring(0, tokenStart) + label + " " + value.text.substring(cursor)
    // The new selection is collapsed at tokenStart + label.length + 1, just after the added space.
    return TextFieldValue(text, TextRange(tokenStart + label.length + 1))
}

/** Drops the reference to the attachment at index and renumbers the later ones of its kind. */
internal fun removeChatMediaReference(text: String, index: Int): String =
    ChatMediaReferenceRegex.replace(text) { match ->
        val number = match.value.dropWhile { !it.isDigit() }.toInt() - 1
        // The regex captures no digits, so the number is read from the matched text: "@视频3" gives
        // number 2.
        when {
            // The removed attachment's own mention is deleted, but the space around it is left in
            // place.
            number == index -> ""
            // Every later number drops by one, whatever its kind. With index 1, "@图片1" stays,
            // "@图片2" is removed, and "@视频3" becomes "@视频2".
            number > index -> match.value.takeWhile { !it.isDigit() } + number
            else -> match.value
        }
    }

/**
 * Builds the suggested prompt around the label; context is not read.
 */
internal fun waitingAttachmentSuggestion(context: Context, label: String): String = "请分析附件「$label」的内容"

/**
 * Only CRLF pairs are rewritten, so a lone '\r' remains in the text.
 */
internal fun normalizeInputText(text: String): String = text.replace("\r\n", "\n")

/** The tabs a message of the form "打开图片" opens directly. */
private val inlineOpenAppTabs = mapOf("图片" to 0, "对话" to 1, "视频" to 2, "音频" to 3)

/**
 * True exactly when resolveInlineOpenAppIndex finds a tab, so both functions always agree.
 */
internal fun shouldApplyInlineOpenAppShortcut(text: String): Boolean = resolveInlineOpenAppIndex(text) >= 0

/**
 * After trimming, the text must start with the open prefix, and what follows, trimmed again, must
 * be a key of inlineOpenAppTabs. "  打开 视频 " gives 2, while "视频" alone gives -1 because the prefix
 * check fails.
 */
internal fun resolveInlineOpenAppIndex(text: String): Int =
    inlineOpenAppTabs[text.trim().removePrefix("打开").trim()]?.takeIf { text.trim().startsWith("打开") } ?: -1

/**
 * Returns the same list it is given.
 */
internal fun buildMultimodalPayloadFromAttachments(attachments: List<UiChatAttachment>): List<UiChatAttachment> =
    attachments

/**
 * Returns the same list it is given.
 */
internal fun toUiPrivateMedia(attachments: List<UiChatAttachment>): List<UiChatAttachment> = attachments

/** The text stored as the user turn; attachments alone store their names. */
internal fun plannedUserMessageContent(
    context: Context,
    typedInput: String,
    pendingAttachments: List<UiChatAttachment>
): String = typedInput.ifBlank { pendingAttachments.joinToString("、") { it.displayLabel } }

/**
 * Does nothing below API 33 or when POST_NOTIFICATIONS is already granted; the user's answer comes
 * back through the launcher's own callback.
 */
internal fun requestNotificationPermissionIfNeeded(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>
) {
    // The SDK check comes first so that the runtime permission is never queried on versions that
    // lack it.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
        androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) !=
        android.content.pm.PackageManager.PERMISSION_GRANTED
    ) {
        // Launching is asynchronous, so this returns before the user answers.
        launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }
}

/** Copies picked files into the conversation's attachment folder; a file that cannot be read is left out. */
internal fun importChatAttachments(context: Context, conversationId: String, uris: List<Uri>): List<UiChatAttachment> {
    // A blank conversation id stores files under "pending"; mkdirs also creates missing parent
    // folders and does nothing when the folder already exists.
    val directory = File(context.filesDir, "chat_attachments/${conversationId.ifBlank { "pending" }}").apply { mkdirs() }
    // runCatching turns any failure for one uri into null, and mapNotNull drops it, so the result
    // can be shorter than uris.
    return uris.mapNotNull { uri ->
        runCatching {
            // Both the display name and the stream are resolved through the same ContentResolver.
            val resolver = context.contentResolver
            // The provider's display name is preferred; with no row or no cursor, the uri's last
            // path segment is used, and an empty string when that is null.
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            } ?: uri.lastPathSegment.orEmpty()
            // The provider's MIME type wins, and the file extension is only a fallback.
            val mimeType = resolver.getType(uri) ?: guessChatMimeType(name)
            // The random prefix keeps two picks with the same name from overwriting each other,
            // and characters that are illegal in file names become '_'.
            val target = File(directory, "${UUID.randomUUID()}-${name.replace(Regex("[\\\\/:*?\"<>|]"), "_")}")
            // A null stream throws here, so the uri is skipped instead of leaving an attachment
            // that points to an empty copy.
            resolver.openInputStream(uri)!!.use { input -> target.outputStream().use { input.copyTo(it) } }
            UiChatAttachment(Uri.fromFile(target), mimeType, name)
        }.getOrNull()
    }
}

internal fun deleteChatAttachmentFile(context: Context, attachment: UiChatAttachment) {
    // A uri without a path returns at once.
    val path = attachment.uri.path ?: return
    // Content uris and files outside the app's storage are left alone, and the result of delete is
    // ignored.
    if (attachment.uri.scheme == "file" && path.startsWith(context.filesDir.path)) File(path).delete()
}

/**
 * Reads the text after the last '.' and lowercases it, so "report.PDF" is looked up as "pdf". A
 * name with no dot, or an unknown extension, gives application/octet-stream.
 */
internal fun guessChatMimeType(fileName: String): String =
    android.webkit.MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"

/**
 * Keeps the uri as a string, with mimeType and resolvedName, for the stored conversation message.
 */
internal fun UiChatAttachment.toStoredAttachment(): ChatMediaAttachment =
    ChatMediaAttachment(uri.toString(), mimeType, resolvedName)

/**
 * Adds the status line to the request's steps and stores it on the conversation while the
 * request is current; the screen shows it while that conversation is open.
 */
internal suspend fun publishStatus(
    processingSteps: LinkedHashSet<String>,
    prefsManager: PreferencesManager,
    requestConversationId: String,
    chatRequestId: String,
    screenActive: MutableState<Boolean>,
    currentConversationId: MutableState<String>,
    isTyping: MutableState<Boolean>,
    thinkingSteps: MutableState<List<String>>,
    thinkingStatus: MutableState<String>,
    message: String
) {
    // LinkedHashSet ignores a repeated status and keeps first-seen order, so the step list shows
    // each line once.
    processingSteps += message
    // The status is persisted off the main thread and only while requestId is still the
    // conversation's current request.
    withContext(Dispatchers.IO) {
        prefsManager.updateChatConversationRequestStatusIfCurrent(requestConversationId, chatRequestId, message)
    }
    // UI state is written on the main thread after the store update, so the store holds the status
    // even when the screen is not showing it.
    withContext(Dispatchers.Main.immediate) {
        // Another open conversation or an inactive screen leaves the visible state alone, while
        // the stored status is still updated.
        if (screenActive.value && currentConversationId.value == requestConversationId) {
            isTyping.value = true
            thinkingStatus.value = message
            // A snapshot copy is published, so later additions to the set do not change the list
            // already shown.
            thinkingSteps.value = processingSteps.toList()
        }
    }
}

/** Shows the text received so far in the reply's placeholder message. */
internal suspend fun publishPartialAssistantMessage(
    requestConversationId: String,
    messages: SnapshotStateList<UiChatMessage>,
    streamingMessageId: String,
    screenActive: MutableState<Boolean>,
    currentConversationId: MutableState<String>,
    thinkingStatus: MutableState<String>,
    text: String
) = withContext(Dispatchers.Main.immediate) {
    // The partial text is dropped when its conversation is not on screen; only the final reply is
    // stored.
    if (!screenActive.value || currentConversationId.value != requestConversationId) return@withContext
    // The placeholder is found by id, so the first chunk appends it and later chunks replace it in
    // place.
    val index = messages.indexOfFirst { it.id == streamingMessageId }
    val message = UiChatMessage(id = streamingMessageId, role = "assistant", text = text)
    // A new UiChatMessage replaces the old one, so the snapshot list signals a change and the row
    // recomposes.
    if (index >= 0) messages[index] = message else messages.add(message)
    // Clears the status line once reply text starts arriving.
    thinkingStatus.value = ""
}

/**
 * Handles three event shapes: a choices/delta object, events typed by "type", and a
 * candidates/content/parts object. An unknown shape gives an empty string.
 */
internal fun extractChatStreamTextDelta(event: JSONObject): String {
    // When choices[0].delta exists, its result is returned even when empty, and the other shapes
    // are not tried.
    event.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta")?.let { delta ->
        return delta.optString("content").takeIf { !delta.isNull("content") }.orEmpty()
    }
    // optString yields "" for a missing key, so a typed event without text adds nothing.
    return when (event.optString("type")) {
        "response.output_text.delta" -> event.optString("delta")
        "content_block_delta" -> event.optJSONObject("delta")?.optString("text").orEmpty()
        else -> event.optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")
            ?.optJSONArray("parts")?.optJSONObject(0)?.optString("text").orEmpty()
    }
}

/**
 * Mirrors extractChatStreamTextDelta but reads reasoning fields; the candidates shape has no
 * reasoning and yields "".
 */
internal fun extractChatStreamReasoningDelta(event: JSONObject): String {
    // The isNull check keeps a JSON null value from being returned as text, and an empty string
    // comes back instead.
    event.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta")?.let { delta ->
        return delta.optString("reasoning_content").takeIf { !delta.isNull("reasoning_content") }.orEmpty()
    }
    // Two typed events carry reasoning in "delta", and content_block_delta carries it in
    // delta.thinking.
    return when (event.optString("type")) {
        "response.reasoning_summary_text.delta", "response.reasoning_text.delta" -> event.optString("delta")
        "content_block_delta" -> event.optJSONObject("delta")?.optString("thinking").orEmpty()
        else -> ""
    }
}

/** True when the compiled body still carries a video part, in any protocol's spelling. */
internal fun compiledChatRequestContainsVideo(bodyJson: String): Boolean =
    bodyJson.contains("\"video_url\"") || bodyJson.contains("\"input_video\"") ||
        Regex("\"mime_?[Tt]ype\"\\s*:\\s*\"video/").containsMatchIn(bodyJson)

/** Runs the call up to 3 times while it fails with an IOException, reporting each retry. */
internal suspend fun <T> retryChatNetworkRequest(
    onRetry: suspend (Int, Throwable) -> Unit,
    block: suspend () -> T
): T {
    // Counts runs, so the first run is 1 and the third failure is rethrown.
    var attempt = 1
    // Only IOException is retried; any other exception, including cancellation, leaves the loop at
    // once.
    while (true) {
        // block runs on Dispatchers.IO, so callers may pass blocking network code.
        try {
            return withContext(Dispatchers.IO) { block() }
        } catch (error: java.io.IOException) {
            // After the third failed run, the last IOException reaches the caller unchanged.
            if (attempt >= 3) throw error
            // onRetry receives the number of the run about to start, so the callbacks see 2, then
            // 3.
            attempt++
            onRetry(attempt, error)
            // The wait grows with the run number: 2000 ms before run 2 and 3000 ms before run 3.
            kotlinx.coroutines.delay(1_000L * attempt)
        }
    }
}

/** The app tools a model may call: hand a prompt to the image tab or the video tab. */
internal fun buildChatAppToolsJson(): JSONArray = JSONArray().apply {
    // Each tool takes one required string, "prompt". launchWaitingChatStream dispatches returned
    // calls by these same two names.
    listOf(
        "prepare_image_prompt" to "把提示词填入图片生成页",
        "prepare_video_prompt" to "把提示词填入视频生成页"
    ).forEach { (name, description) ->
        put(JSONObject().apply {
            // Uses the function-tool layout: type "function" plus a function object holding name,
            // description and a JSON Schema for parameters.
            put("type", "function")
            put("function", JSONObject().apply {
                put("name", name)
                put("description", description)
                put("parameters", JSONObject().apply {
                    put("type", "object")
                    put("properties", JSONObject().put("prompt", JSONObject().put("type", "string")))
                    put("required", JSONArray().put("prompt"))
                })
            })
        })
    }
}

/** The reasoning_effort value of a reasoning level, by the account API's rule; automatic sends none. */
internal fun String.chatReasoningEffortValue(): String? =
    com.calsatec.data.UnifiedAppApi.normalizeReasoning(this).takeIf { it != "auto" }

/**
 * Sends one user turn: stores it with a new request id, watches the request in the background
 * (ChatRequestWorker) and runs the reply (ChatReplyLambda) in ChatRequestRuntime. The reply is
 * stored on the conversation, and shown when that conversation is still open.
 */
internal fun launchWaitingChatStream(
    context: Context,
    onNotificationRuntimePermissionMissing: () -> Unit,
    trimmedInput: String,
    updatedHistory: List<UiChatMessage>,
    multimodalPayload: List<UiChatAttachment>,
    smartAssistant: Boolean,
    prefsManager: PreferencesManager,
    currentConversationId: String,
    currentConversations: List<ChatConversation>,
    screenActive: MutableState<Boolean>,
    messages: SnapshotStateList<UiChatMessage>,
    isTyping: MutableState<Boolean>,
    currentConversationIdState: MutableState<String>,
    conversationsState: MutableState<List<ChatConversation>>,
    thinkingSteps: MutableState<List<String>>,
    thinkingStatus: MutableState<String>,
    streamingReasoning: MutableState<String>,
    listState: LazyListState,
    onNavigateToAppSection: (Int) -> Unit,
    onPrepareImagePrompt: (String) -> Unit,
    onPrepareVideoPrompt: (String) -> Unit,
    storedUserContent: String,
    userContentFallback: String,
    storedUserMedia: List<UiChatAttachment>,
    outgoingConversation: List<UiChatMessage>
) {
    // The request id ties together the stored user message, the worker, the runtime job and the
    // assistant message id.
    val requestId = UUID.randomUUID().toString()
    // Without an open conversation the turn starts a new one, named after the message.
    val conversation = currentConversations.firstOrNull { it.id == currentConversationId }
        ?: ChatConversation(id = UUID.randomUUID().toString(), name = userContentFallback.take(18).ifBlank { "新对话" }).also {
            // The new conversation is put first in the saved list and made current, both in the
            // preferences and in the state the screen reads.
            prefsManager.saveConversations(listOf(it) + prefsManager.chatConversations)
            prefsManager.saveCurrentConversationId(it.id)
            currentConversationIdState.value = it.id
        }
    // The user turn is stored before any network work, so it survives even when the reply never
    // comes. Its time is taken from the last history message, or "" when the history is empty.
    prefsManager.appendChatConversationMessage(
        conversationId = conversation.id,
        message = ChatConversationMessage(
            id = "user-$requestId",
            role = "user",
            text = storedUserContent,
            attachments = storedUserMedia.map { it.toStoredAttachment() },
            time = updatedHistory.lastOrNull()?.time.orEmpty()
        ),
        requestId = requestId,
        requestStatus = "正在等待模型回复..."
    )
    // Sets the same waiting status explicitly after the append, so the request is marked current
    // with that text.
    prefsManager.updateChatConversationRequestStatus(conversation.id, requestId, "正在等待模型回复...")
    // Reloads the list from the store so the screen sees the new message and status.
    conversationsState.value = prefsManager.chatConversations
    // Resets the progress state before the request starts, so no steps or reasoning from an
    // earlier turn remain.
    isTyping.value = true
    thinkingStatus.value = "正在等待模型回复..."
    thinkingSteps.value = emptyList()
    streamingReasoning.value = ""
    // The callback runs before the worker is enqueued.
    onNotificationRuntimePermissionMissing()
    // The worker watches the stored request separately from the in-process job launched below.
    ChatRequestWorker.enqueue(context, conversation.id, requestId)
    // The placeholder that streamed text fills gets its own id, separate from the final assistant
    // id, and is swapped out at the end.
    val streamingMessageId = "stream-$requestId"
    val processingSteps = LinkedHashSet<String>()
    // The job is keyed by requestId in ChatRequestRuntime, not by the screen's lifetime.
    ChatRequestRuntime.launch(requestId) {
        // coroutineScope makes the reply wait for any children the lambda starts, and their
        // failures surface here.
        val reply = try {
            coroutineScope {
                ChatReplyLambda(
                    conversation.videoSendMode, prefsManager, processingSteps, conversation.id, requestId,
                    screenActive, currentConversationIdState, isTyping, thinkingSteps, thinkingStatus,
                    streamingReasoning, messages, streamingMessageId
                ).invoke(this)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a cancelled request ends without storing a failure
            // reply.
            throw error
        } catch (error: Exception) {
            // Any other error becomes a normal reply whose text starts with the failure prefix
            // that the Toast check below matches; the class name is used when the message is
            // blank.
            ChatModelReply("请求失败：${error.message.orEmpty().ifBlank { error.javaClass.simpleName }}")
        }
        // Tool calls run before the reply is stored. Arguments that are not valid JSON give an
        // empty prompt, and unknown tool names are ignored.
        reply.toolCalls.forEach { call ->
            val prompt = runCatching { JSONObject(call.arguments).optString("prompt") }.getOrDefault("")
            when (call.name) {
                "prepare_image_prompt" -> onPrepareImagePrompt(prompt)
                "prepare_video_prompt" -> onPrepareVideoPrompt(prompt)
            }
        }
        // Blank reply text is replaced by a fixed notice, with one wording when tool calls were
        // handled and another when nothing came back.
        val message = UiChatMessage(
            id = ChatRequestWorker.assistantMessageId(requestId),
            role = "assistant",
            text = reply.text.ifBlank { if (reply.toolCalls.isNotEmpty()) "已把提示词交给生成页面。" else "模型没有返回可显示的内容。" },
            attachments = reply.attachments,
            processingSteps = processingSteps.toList()
        )
        // Visibility is read once here, and that snapshot decides both the on-screen swap and the
        // Toast.
        val visible = screenActive.value && currentConversationIdState.value == conversation.id
        // A reply made by a server task keeps the task id, so syncing matches it with the server's copy.
        val sourceTaskId = prefsManager.chatConversations.firstOrNull { it.id == conversation.id }?.requestRelayJobId
            ?.takeIf { it.startsWith("huiyu-task:") }?.removePrefix("huiyu-task:").orEmpty()
        // The store write runs on IO. The reply is marked unread when the runtime reports that the
        // conversation is not being viewed.
        withContext(Dispatchers.IO) {
            prefsManager.completeChatConversationRequest(
                conversationId = conversation.id,
                requestId = requestId,
                message = ChatConversationMessage(
                    id = message.id, role = "assistant", text = message.text,
                    attachments = message.attachments.map { it.toStoredAttachment() },
                    time = message.time, processingSteps = message.processingSteps, sourceTaskId = sourceTaskId
                ),
                hasUnreadReply = !ChatRequestRuntime.isConversationVisible(conversation.id)
            )
        }
        // Refreshes the list so the stored reply and its cleared status reach the screen whether
        // or not the chat is open.
        conversationsState.value = prefsManager.chatConversations
        // Only the open conversation's list and progress state are changed.
        if (visible) {
            // Replaces the streaming placeholder, or a copy already holding the final id, and
            // appends the reply when neither is present.
            val index = messages.indexOfFirst { it.id == streamingMessageId || it.id == message.id }
            if (index >= 0) messages[index] = message else messages.add(message)
            isTyping.value = false
            thinkingStatus.value = ""
            thinkingSteps.value = emptyList()
            streamingReasoning.value = ""
            // Scroll failures are ignored, so they cannot undo the work stored above.
            runCatching { listState.animateScrollToItem(messages.size) }
        }
        // A failure that is not on screen is surfaced as a short Toast.
        if (reply.text.startsWith("请求失败") && !visible) {
            Toast.makeText(context, reply.text, Toast.LENGTH_SHORT).show()
        }
    }
}
