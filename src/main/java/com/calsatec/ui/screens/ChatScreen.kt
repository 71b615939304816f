package com.calsatec.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.calsatec.data.ChatRequestRuntime
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import com.calsatec.data.chatModelPriceText
import com.calsatec.model.ApiConfig
import com.calsatec.model.ChatConversation
import com.calsatec.model.ChatConversationMessage
import com.calsatec.model.ChatGenerationToolCall
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.google.gson.Gson
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tab 1: the open conversation, the conversation manager and its dialogs. All state lives here
 * and is handed to the parts as holders, so each part writes this screen's state directly.
 */
@Composable
fun ChatScreen(
    prefsManager: PreferencesManager,
    clearTrigger: Int,
    onTabChanged: (Int) -> Unit,
    onImagePromptChanged: (String) -> Unit,
    onVideoPromptChanged: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val messages = remember { mutableStateListOf<UiChatMessage>() }
    val conversations = remember { mutableStateOf(prefsManager.chatConversations) }
    val currentConversationId = remember { mutableStateOf("") }
    val screenActive = remember { mutableStateOf(false) }
    val isTyping = remember { mutableStateOf(false) }
    val thinkingStatus = remember { mutableStateOf("") }
    val thinkingSteps = remember { mutableStateOf<List<String>>(emptyList()) }
    val streamingReasoning = remember { mutableStateOf("") }
    val inputValue = remember { mutableStateOf(TextFieldValue("")) }
    val pendingAttachments = remember { mutableStateOf<List<UiChatAttachment>>(emptyList()) }
    val showReferenceMentions = remember { mutableStateOf(false) }
    val unreadConversationIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val syncingCurrentConversation = remember { mutableStateOf(false) }
    val showConversationManager = remember { mutableStateOf(false) }
    val showChatModelSettings = remember { mutableStateOf(false) }
    val showNewConversationDialog = remember { mutableStateOf(false) }
    val newConversationName = remember { mutableStateOf("") }
    val renameConversation = remember { mutableStateOf<ChatConversation?>(null) }
    val renameConversationValue = remember { mutableStateOf("") }
    val deleteConversation = remember { mutableStateOf<ChatConversation?>(null) }
    val exportTargetConversation = remember { mutableStateOf<ChatConversation?>(null) }
    val previewMediaAttachment = remember { mutableStateOf<UiChatAttachment?>(null) }
    val showFileExport = remember { mutableStateOf(false) }
    val showImageSourceChoice = remember { mutableStateOf(false) }
    val aiAvatarPath = remember { mutableStateOf(prefsManager.getAiAvatarPath()) }
    val userAvatarPath = remember { mutableStateOf(prefsManager.getUserAvatarPath()) }
    val avatarPickTarget = remember { mutableStateOf<String?>(null) }
    val submittingCards = remember { mutableStateMapOf<String, Boolean>() }
    val retryKeys = remember { mutableMapOf<String, String>() }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _: Boolean -> }
    val mediaPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
        scope.launch { addPickedAttachments(context, uris, currentConversationId, pendingAttachments) }
    }
    val avatarPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // The picked address lends read access only until the app stops, so a copy in app storage is kept.
            val path = runCatching {
                File(context.filesDir, "chat_avatar_${avatarPickTarget.value}").also { file ->
                    context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                }.absolutePath
            }.getOrDefault(uri.toString())
            if (avatarPickTarget.value == "user") {
                prefsManager.saveUserAvatarPath(path); userAvatarPath.value = path
            } else {
                prefsManager.saveAiAvatarPath(path); aiAvatarPath.value = path
            }
        }
    }
    // A conversation file is one conversation as JSON, in the form the conversation storage keeps
    // (Gson). An imported one whose id is taken gets a new id; an unreadable file changes nothing.
    val importChatLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        runCatching {
            val imported = context.contentResolver.openInputStream(uri)!!.reader()
                .use { Gson().fromJson(it, ChatConversation::class.java) }!!.takeIf { it.id.isNotBlank() }!!
            val updated = listOf(if (conversations.value.any { it.id == imported.id }) imported.copy(id = UUID.randomUUID().toString()) else imported) + conversations.value
            prefsManager.saveConversations(updated)
            conversations.value = updated
            switchConversation(
                prefsManager, messages, currentConversationId, showConversationManager, conversations, unreadConversationIds, isTyping,
                thinkingStatus, thinkingSteps, streamingReasoning, inputValue, pendingAttachments, showReferenceMentions, updated.first().id
            )
        }.onFailure { Toast.makeText(context, "无法读取对话文件", Toast.LENGTH_SHORT).show() }
    }
    val exportChatLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        val conversation = exportTargetConversation.value
        if (uri != null && conversation != null) {
            runCatching { context.contentResolver.openOutputStream(uri)!!.writer().use { Gson().toJson(conversation, it) } }
                .onFailure { Toast.makeText(context, "导出失败", Toast.LENGTH_SHORT).show() }
        }
    }

    // The first pass and every chat channel change reload the stored conversations and reopen the
    // stored current one, or the newest when none is stored.
    LaunchedEffect(clearTrigger) {
        val stored = prefsManager.chatConversations
        conversations.value = stored
        val current = stored.firstOrNull { it.id == prefsManager.getCurrentChatConversationId() } ?: stored.firstOrNull()
        currentConversationId.value = current?.id.orEmpty()
        messages.clear()
        current?.let { conversation -> messages.addAll(deduplicateUiChatMessages(conversation.messages.map { it.toUiMessage() })) }
        // A request still running in this process keeps its typing row.
        isTyping.value = current?.requestId?.let { ChatRequestRuntime.isRunning(it) } == true
        unreadConversationIds.value = stored.filter { it.hasUnreadReply }.map { it.id }.toSet()
    }
    LaunchedEffect(currentConversationId.value) {
        ChatRequestRuntime.setVisibleConversation(currentConversationId.value)
    }
    // Background refresh of the server conversations while the tab is shown; the loop only
    // touches storage and the network, so it runs off the main thread.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { refreshChatConversations(prefsManager, currentConversationId, context) }
    }
    // Storage is the source: a reply stored by the runtime or by ChatRequestWorker shows at once,
    // and the typing row follows the open conversation's request.
    DisposableEffect(prefsManager) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (!prefsManager.isChatConversationStorageKey(key)) return@OnSharedPreferenceChangeListener
            conversations.value = prefsManager.chatConversations
            val current = conversations.value.firstOrNull { it.id == currentConversationId.value } ?: return@OnSharedPreferenceChangeListener
            val stored = deduplicateUiChatMessages(current.messages.map { it.toUiMessage() })
            val streaming = messages.filter { it.id == "stream-${current.requestId}" }
            if (messages.toList() != stored + streaming) {
                messages.clear()
                messages.addAll(stored + streaming)
            }
            isTyping.value = current.requestId.isNotBlank()
            if (current.requestStatus.isNotBlank()) thinkingStatus.value = current.requestStatus
        }
        prefsManager.registerChatConversationChangeListener(listener)
        ConversationListenerDisposable(prefsManager, listener)
    }
    DisposableEffect(Unit) {
        screenActive.value = true
        ChatScreenDisposable(screenActive, currentConversationId)
    }

    val currentConversation = conversations.value.firstOrNull { it.id == currentConversationId.value }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = currentConversation?.name ?: "新对话",
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Row(
                modifier = Modifier.clickable(
                    enabled = !syncingCurrentConversation.value,
                    onClick = SyncCurrentConversationAction(
                        prefsManager, scope, currentConversationId, syncingCurrentConversation, context,
                        messages, listState, conversations, showConversationManager
                    )
                ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SyncButtonContent(syncingCurrentConversation)
            }
            IconButton(onClick = OpenFileExportAction(showFileExport), content = fileExportButtonIcon)
            TextButton(
                onClick = ModelSettingsAction(context, isTyping, showChatModelSettings),
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                Text("模型设置", fontSize = 12.sp)
            }
            TextButton(
                onClick = ShowConversationManagerAction(showConversationManager),
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                Text("对话管理", fontSize = 12.sp)
            }
        }
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Messages in order, then the generation cards not tied to a shown message.
            val shownIds = messages.map { it.id }.toSet()
            val toolCalls = currentConversation?.toolCalls.orEmpty()
            val callsByMessage = toolCalls.filter { it.parentMessageId in shownIds }.groupBy { it.parentMessageId }
            val visualItems: List<ChatVisualItem> = messages.toList() + toolCalls.filterNot { it.parentMessageId in shownIds }
            val itemKey: (Any?) -> Any? = { item -> if (item is ChatGenerationToolCall) ToolCallKey(item) else (item as UiChatMessage).id }
            val messageItem = ChatMessageItemContent(
                visualItems, currentConversation, callsByMessage, aiAvatarPath, userAvatarPath, avatarPickerLauncher,
                avatarPickTarget, context, previewMediaAttachment, submittingCards, scope, retryKeys, prefsManager, conversations
            )
            val toolCallItem = ChatToolCallItemContent(visualItems, submittingCards, currentConversation, scope, retryKeys, prefsManager, context, conversations)
            items(
                count = visualItems.size,
                key = { index -> ChatItemsKey(itemKey, visualItems)(index)!! },
                contentType = ChatItemsContentType(ChatItemsNullKey, visualItems)
            ) { index ->
                if (visualItems[index] is ChatGenerationToolCall) toolCallItem.invoke(this, index) else messageItem.invoke(this, index)
            }
            if (isTyping.value) {
                item(key = "typing") { TypingIndicatorItem(aiAvatarPath, thinkingStatus, thinkingSteps, streamingReasoning)(this) }
            }
        }
        ChatInputContent(
            pendingAttachments, context, previewMediaAttachment, inputValue, showReferenceMentions, showImageSourceChoice,
            isTyping, notificationPermissionLauncher, messages, prefsManager, currentConversationId, conversations,
            screenActive, listState, thinkingSteps, thinkingStatus, streamingReasoning, onTabChanged,
            onImagePromptChanged, onVideoPromptChanged, mediaPickerLauncher
        )()
    }

    if (showImageSourceChoice.value) {
        AlertDialog(
            onDismissRequest = { showImageSourceChoice.value = false },
            title = { Text("添加附件", color = textPrimary, fontWeight = FontWeight.Bold) },
            text = { Text("图片、视频、PDF 或文本文件，最多 9 个", color = textSecondary) },
            confirmButton = {
                TextButton(onClick = {
                    showImageSourceChoice.value = false
                    mediaPickerLauncher.launch(arrayOf("image/*", "video/*", "application/pdf", "text/*"))
                }) { Text("从手机选择") }
            },
            dismissButton = { TextButton(onClick = { showImageSourceChoice.value = false }) { Text("取消") } }
        )
    }

    previewMediaAttachment.value?.let { attachment ->
        ChatMediaPreviewDialog(attachment) { previewMediaAttachment.value = null }
    }

    // The export lists the files of the open conversation's server copy.
    if (showFileExport.value) {
        ChatFileExportDialog(
            prefsManager, currentConversation?.serverConversationId.orEmpty(), currentConversation?.name ?: "新对话",
            { showFileExport.value = false }
        ) {
            showFileExport.value = false
            Toast.makeText(context, "已保存到下载目录", Toast.LENGTH_SHORT).show()
        }
    }

    if (showConversationManager.value) {
        Dialog(onDismissRequest = { showConversationManager.value = false }) {
            Surface(shape = RoundedCornerShape(16.dp), color = darkBackground2) {
                ConversationManagerContent(
                    syncingCurrentConversation = syncingCurrentConversation,
                    prefsManager = prefsManager,
                    scope = scope,
                    currentConversationId = currentConversationId,
                    context = context,
                    messages = messages,
                    listState = listState,
                    conversations = conversations,
                    showConversationManager = showConversationManager,
                    newConversationName = newConversationName,
                    showNewConversationDialog = showNewConversationDialog,
                    importChatLauncher = importChatLauncher,
                    unreadConversationIds = unreadConversationIds,
                    isTyping = isTyping,
                    thinkingStatus = thinkingStatus,
                    thinkingSteps = thinkingSteps,
                    streamingReasoning = streamingReasoning,
                    inputValue = inputValue,
                    pendingAttachments = pendingAttachments,
                    showReferenceMentions = showReferenceMentions,
                    exportChatLauncher = exportChatLauncher,
                    exportTargetConversation = exportTargetConversation,
                    renameConversationValue = renameConversationValue,
                    renameConversation = renameConversation,
                    deleteConversation = deleteConversation
                )
            }
        }
    }

    if (showChatModelSettings.value) {
        ChatModelSettings(prefsManager, currentConversation, conversations, scope, context) { showChatModelSettings.value = false }
    }

    if (showNewConversationDialog.value) {
        ConversationNameDialog(
            title = "新建对话",
            value = newConversationName.value,
            onValueChange = NewConversationNameChangeHandler(newConversationName),
            placeholder = "对话名称",
            confirmLabel = "创建",
            onConfirm = CreateConversationAction(
                newConversationName, prefsManager, messages, currentConversationId, conversations,
                isTyping, thinkingStatus, thinkingSteps, streamingReasoning, inputValue,
                pendingAttachments, showReferenceMentions, showNewConversationDialog, showConversationManager
            ),
            onDismiss = DismissNewConversationDialogAction(showNewConversationDialog)
        )
    }

    renameConversation.value?.let { conversation ->
        ConversationNameDialog(
            title = "重命名对话",
            value = renameConversationValue.value,
            onValueChange = RenameConversationNameChangeHandler(renameConversationValue),
            placeholder = null,
            confirmLabel = "保存",
            onConfirm = RenameConversationConfirmAction(
                conversation, renameConversationValue, prefsManager, scope, conversations, renameConversation
            ),
            onDismiss = ClearRenameConversationAction(renameConversation)
        )
    }

    deleteConversation.value?.let { conversation ->
        AlertDialog(
            onDismissRequest = ClearDeleteConversationAction(deleteConversation),
            title = deleteConversationDialogTitle,
            text = { Text("确定删除「${conversation.name}」吗？", color = textSecondary) },
            confirmButton = {
                TextButton(
                    onClick = DeleteConversationConfirmAction(
                        conversation, context, scope, prefsManager, messages, isTyping, currentConversationId,
                        conversations, inputValue, pendingAttachments, deleteConversation
                    )
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = ClearDeleteConversationAction(deleteConversation)) { Text("取消") }
            }
        )
    }
}

/**
 * The model settings of the open conversation with its chat config. Save stores the model, the
 * reasoning level, the rules and the tools switch on the conversation, switching to the chat
 * config that lists the chosen model; a default model is stored here and synced to the account.
 */
@Composable
private fun ChatModelSettings(
    prefsManager: PreferencesManager,
    conversation: ChatConversation?,
    conversations: MutableState<List<ChatConversation>>,
    scope: CoroutineScope,
    context: Context,
    onDismiss: () -> Unit
) {
    val api = prefsManager.getCurrentChatApiForConversation()
    val configs = prefsManager.chatApiConfigs
    // A server model goes by its id, as the public catalog and the account's default name it; a
    // model of the user's own config by its name.
    val modelsOf: (ApiConfig) -> List<String> = { config ->
        if (config.serverManaged) listOf(config.id) else (listOf(config.selectedModel) + config.availableModels + config.modelList).filter { it.isNotBlank() }
    }
    val configOf: (String) -> ApiConfig? = { model -> configs.firstOrNull { it.id == model || it.selectedModel == model || model in modelsOf(it) } }
    val prices = configs.filter { it.serverManaged }.flatMap { config ->
        val price = chatModelPriceText(
            config.builtInInputCreditsPerMillion, config.builtInOutputCreditsPerMillion,
            config.builtInCachedCreditsPerMillion, config.builtInReasoningCreditsPerMillion, config.builtInPriceConfigured
        )
        listOf(config.id to price, config.selectedModel to price)
    }.toMap()
    GroupedChatModelSettingsDialog(
        prefsManager = prefsManager,
        apiName = api?.name.orEmpty(),
        models = configs.flatMap(modelsOf).distinct(),
        selectedModel = api?.let { if (it.serverManaged) it.id else it.selectedModel }.orEmpty(),
        reasoningLevel = conversation?.reasoningLevel.orEmpty(),
        isBuiltIn = api?.serverManaged == true,
        allowedReasoningLevels = api?.builtInReasoningLevels.orEmpty(),
        billingHint = api?.let { prices[it.id] }.orEmpty(),
        modelPrices = prices,
        defaultModel = prefsManager.defaultChatModel?.let { (apiId, model) -> if (configs.any { it.id == apiId && it.serverManaged }) apiId else model },
        onSetDefault = { model ->
            configOf(model)?.let { config ->
                prefsManager.saveDefaultChatModel(config.id, if (config.id == model) config.selectedModel else model)
                scope.launch { saveDefaultChatModel(prefsManager, config, context) }
            }
        },
        systemPrompt = conversation?.systemPrompt.orEmpty(),
        appToolsEnabled = conversation?.appToolsEnabled ?: true,
        onDismiss = onDismiss,
        onSave = { model, reasoningLevel, systemPrompt, appToolsEnabled ->
            val config = configOf(model)
            if (config != null && config.id != api?.id) prefsManager.saveCurrentChatApiId(config.id)
            if (conversation != null) {
                prefsManager.updateChatConversationSettings(
                    conversation.id, if (config?.id == model) config.selectedModel else model,
                    systemPrompt, reasoningLevel, conversation.videoSendMode, appToolsEnabled
                )
                conversations.value = prefsManager.chatConversations
            }
            onDismiss()
        }
    )
}

/** The one name dialog behind both new conversation and rename: a title, a single-line field and two buttons. */
@Composable
private fun ConversationNameDialog(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String?,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = textPrimary, fontWeight = FontWeight.Bold) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                placeholder = placeholder?.let { { Text(it, color = textSecondary) } }
            )
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

internal fun ChatConversationMessage.toUiMessage(): UiChatMessage = UiChatMessage(
    id = id,
    role = role,
    text = text,
    attachments = attachments.map { UiChatAttachment(Uri.parse(it.uri), it.mimeType, it.displayName) },
    time = time,
    processingSteps = processingSteps,
    sourceTaskId = sourceTaskId
)

internal fun deduplicateUiChatMessages(messages: List<UiChatMessage>): List<UiChatMessage> =
    messages.distinctBy { it.id }

/**
 * Resets the input and reply state shared by switching, creating and deleting a conversation.
 */
private fun resetChatInput(
    isTyping: MutableState<Boolean>,
    thinkingStatus: MutableState<String>?,
    thinkingSteps: MutableState<List<String>>?,
    streamingReasoning: MutableState<String>?,
    inputValue: MutableState<TextFieldValue>,
    pendingAttachments: MutableState<List<UiChatAttachment>>,
    showReferenceMentions: MutableState<Boolean>?
) {
    isTyping.value = false
    thinkingStatus?.value = ""
    thinkingSteps?.value = emptyList()
    streamingReasoning?.value = ""
    inputValue.value = TextFieldValue("")
    pendingAttachments.value = emptyList()
    showReferenceMentions?.value = false
}

internal fun switchConversation(
    prefsManager: PreferencesManager,
    messages: SnapshotStateList<UiChatMessage>,
    currentConversationId: MutableState<String>,
    showConversationManager: MutableState<Boolean>,
    conversations: MutableState<List<ChatConversation>>,
    unreadConversationIds: MutableState<Set<String>>,
    isTyping: MutableState<Boolean>,
    thinkingStatus: MutableState<String>,
    thinkingSteps: MutableState<List<String>>,
    streamingReasoning: MutableState<String>,
    inputValue: MutableState<TextFieldValue>,
    pendingAttachments: MutableState<List<UiChatAttachment>>,
    showReferenceMentions: MutableState<Boolean>,
    conversationId: String
) {
    val conversation = conversations.value.firstOrNull { it.id == conversationId } ?: return
    currentConversationId.value = conversation.id
    prefsManager.saveCurrentConversationId(conversation.id)
    messages.clear()
    messages.addAll(deduplicateUiChatMessages(conversation.messages.map { it.toUiMessage() }))
    unreadConversationIds.value = unreadConversationIds.value - conversation.id
    resetChatInput(isTyping, thinkingStatus, thinkingSteps, streamingReasoning, inputValue, pendingAttachments, showReferenceMentions)
    showConversationManager.value = false
}

internal fun createConversation(
    prefsManager: PreferencesManager,
    messages: SnapshotStateList<UiChatMessage>,
    currentConversationId: MutableState<String>,
    conversations: MutableState<List<ChatConversation>>,
    isTyping: MutableState<Boolean>,
    thinkingStatus: MutableState<String>,
    thinkingSteps: MutableState<List<String>>,
    streamingReasoning: MutableState<String>,
    inputValue: MutableState<TextFieldValue>,
    pendingAttachments: MutableState<List<UiChatAttachment>>,
    showReferenceMentions: MutableState<Boolean>,
    showNewConversationDialog: MutableState<Boolean>,
    showConversationManager: MutableState<Boolean>,
    name: String
) {
    val conversation = ChatConversation(id = UUID.randomUUID().toString(), name = name.trim().ifBlank { "新对话" })
    // Entries without an id are never stored, so they are dropped from the list as well.
    val updated = listOf(conversation) + conversations.value.filter { it.id.isNotBlank() }
    prefsManager.saveConversations(updated)
    conversations.value = updated
    currentConversationId.value = conversation.id
    prefsManager.saveCurrentConversationId(conversation.id)
    messages.clear()
    resetChatInput(isTyping, thinkingStatus, thinkingSteps, streamingReasoning, inputValue, pendingAttachments, showReferenceMentions)
    showNewConversationDialog.value = false
    showConversationManager.value = false
}

internal fun removeConversation(
    context: Context,
    scope: CoroutineScope,
    prefsManager: PreferencesManager,
    messages: SnapshotStateList<UiChatMessage>,
    isTyping: MutableState<Boolean>,
    currentConversationId: MutableState<String>,
    conversations: MutableState<List<ChatConversation>>,
    inputValue: MutableState<TextFieldValue>,
    pendingAttachments: MutableState<List<UiChatAttachment>>,
    deleteConversation: MutableState<ChatConversation?>,
    conversation: ChatConversation
) {
    if (conversation.requestId.isNotBlank()) ChatRequestRuntime.cancel(conversation.requestId)
    val updated = conversations.value.filterNot { it.id == conversation.id }
    prefsManager.saveConversations(updated)
    conversations.value = updated
    if (currentConversationId.value == conversation.id) {
        val next = updated.firstOrNull()
        currentConversationId.value = next?.id.orEmpty()
        prefsManager.saveCurrentConversationId(next?.id.orEmpty())
        messages.clear()
        next?.let { messages.addAll(deduplicateUiChatMessages(it.messages.map { message -> message.toUiMessage() })) }
        resetChatInput(isTyping, null, null, null, inputValue, pendingAttachments, null)
    }
    deleteConversation.value = null
    if (conversation.serverConversationId.isNotBlank()) {
        scope.launch {
            UnifiedAppApi.deleteConversation(prefsManager, conversation.serverConversationId)
                .onFailure { Toast.makeText(context, it.message ?: "删除失败", Toast.LENGTH_SHORT).show() }
        }
    }
    Toast.makeText(context, "对话已删除", Toast.LENGTH_SHORT).show()
}

internal fun updateConversationName(
    prefsManager: PreferencesManager,
    scope: CoroutineScope,
    conversations: MutableState<List<ChatConversation>>,
    renameConversation: MutableState<ChatConversation?>,
    conversationId: String,
    name: String
) {
    val newName = name.trim().ifBlank { return }
    val updated = conversations.value.map {
        if (it.id == conversationId) it.copy(name = newName, updatedAt = System.currentTimeMillis()) else it
    }
    prefsManager.saveConversations(updated)
    conversations.value = updated
    renameConversation.value = null
    val renamed = updated.firstOrNull { it.id == conversationId }
    if (renamed != null && renamed.serverConversationId.isNotBlank()) {
        scope.launch { UnifiedAppApi.updateConversation(prefsManager, renamed.serverConversationId, newName, "", renamed.systemPrompt) }
    }
}
