/*
 * Draws the chat composer: a row of pending-attachment chips above an input row with an add
 * button, a text field with an "@" mention menu, and a send button. ChatInputContent keeps no
 * state of its own. It reads and writes MutableState holders and a message list passed in by its
 * caller, so the chips, field, menu and conversation stay in step with the rest of the screen. A
 * send either takes the inline open-app shortcut, which appends two local messages and navigates,
 * or validates the draft against the conversation's chat API, appends the user message and hands
 * the shared states to launchWaitingChatStream. While isTyping is true the send button is
 * replaced, so a second send cannot start.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.PreferencesManager
import com.calsatec.data.validateChatInput
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.inputBackground
import com.calsatec.ui.theme.inputBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.purple800
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

/**
 * Every constructor parameter is a reference to state or a launcher owned by the caller. Assigning
 * to one of these holders here changes what the rest of the screen sees, and the other way round.
 * Because of this, the class must be built with the same holders the screen itself renders from.
 */
internal class ChatInputContent(
    private val pendingAttachments: androidx.compose.runtime.MutableState<List<UiChatAttachment>>,
    private val context: Context,
    private val previewMediaAttachment: androidx.compose.runtime.MutableState<UiChatAttachment?>,
    private val inputValue: androidx.compose.runtime.MutableState<TextFieldValue>,
    private val showReferenceMentions: androidx.compose.runtime.MutableState<Boolean>,
    private val showImageSourceChoice: androidx.compose.runtime.MutableState<Boolean>,
    private val isTyping: androidx.compose.runtime.MutableState<Boolean>,
    private val notificationPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val messages: androidx.compose.runtime.snapshots.SnapshotStateList<UiChatMessage>,
    private val prefsManager: PreferencesManager,
    private val currentConversationId: androidx.compose.runtime.MutableState<String>,
    private val conversations: androidx.compose.runtime.MutableState<List<com.calsatec.model.ChatConversation>>,
    private val screenActive: androidx.compose.runtime.MutableState<Boolean>,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val thinkingSteps: androidx.compose.runtime.MutableState<List<String>>,
    private val thinkingStatus: androidx.compose.runtime.MutableState<String>,
    private val streamingReasoning: androidx.compose.runtime.MutableState<String>,
    private val onNavigateToAppSection: (Int) -> Unit,
    private val onPrepareImagePrompt: (String) -> Unit,
    private val onPrepareVideoPrompt: (String) -> Unit,
    private val mediaPickerLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
) {
        // Must run inside composition. Each `.value` read below subscribes this content to that
        // state, so any change to the draft, attachments, typing flag or mention flag recomposes
        // the composer.
        @Composable
        operator fun invoke() {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            // The chip row takes no space at all when nothing is pending; it is
                            // not drawn as an empty strip.
                            if (pendingAttachments.value.isNotEmpty()) {
                                LazyRow(
                                    modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // LazyRow keys must be unique among the items. The key joins
                                    // fileUrl, fileName and mimeType, so two pending attachments
                                    // that match on all three would collide. For example, "" +
                                    // "a.pdf" + "application/pdf" gives the same key every time
                                    // that file is added twice without a URL.
                                    items(pendingAttachments.value, key = { it.fileUrl + it.fileName + it.mimeType }) { attachment ->
                                        val isVideoChip = attachment.mimeType.startsWith("video/") || attachment.isVideo
                                        // An image chip shows a preview if either the file URL or
                                        // the thumbnail URL is non-blank. An "image/png" with a
                                        // blank fileUrl but a thumbnail still counts, and its
                                        // recipe gets imageUrl = null. An image with neither URL
                                        // falls through to the document branch below.
                                        val isImageWithPreview = attachment.mimeType.startsWith("image/") &&
                                            (!attachment.fileUrl.isNullOrBlank() || attachment.thumbnailUrl?.isNotBlank() == true)
                                        // The video check comes first. An attachment flagged
                                        // isVideo, or with a "video/" MIME type, always gets the
                                        // video recipe, even if it would also pass the image test.
                                        val chipRecipe = when {
                                            isVideoChip -> ChatMediaRecipe(
                                                imageUrl = null,
                                                thumbnailUrl = attachment.thumbnailUrl,
                                                icon = "🎬"
                                            )
                                            isImageWithPreview -> ChatMediaRecipe(
                                                imageUrl = attachment.fileUrl.takeIf { !it.isNullOrBlank() },
                                                thumbnailUrl = attachment.thumbnailUrl,
                                                icon = "🖼️"
                                            )
                                            else -> ChatMediaRecipe(imageUrl = null, thumbnailUrl = null, icon = "📄")
                                        }
                                        // Remembered per item, so each chip keeps its own source
                                        // across recompositions. The chip body and its trailing
                                        // glyph share it. With indication = null, neither tap
                                        // shows a ripple.
                                        val chipInteraction = remember { MutableInteractionSource() }
                                        Row(
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(12.dp))
                                                .background(cardBackground)
                                                .clickable(interactionSource = chipInteraction, indication = null) {
                                                    // A media chip opens the preview. Any other chip
                                                    // replaces the whole draft with a suggestion built
                                                    // from its label. Text the user has already typed is
                                                    // overwritten, not added to.
                                                    if (isVideoChip || isImageWithPreview) {
                                                        previewMediaAttachment.value = attachment
                                                    } else {
                                                        // The suggestion is built once for the text and
                                                        // again for the selection. Placing the selection at
                                                        // the suggestion's length puts a collapsed cursor at
                                                        // the end of the inserted text.
                                                        inputValue.value = TextFieldValue(
                                                            text = waitingAttachmentSuggestion(context, attachment.displayLabel),
                                                            selection = TextRange(waitingAttachmentSuggestion(context, attachment.displayLabel).length)
                                                        )
                                                        // The draft text was replaced without going through
                                                        // onValueChange, so the mention menu is closed here
                                                        // explicitly. Otherwise it could stay open over text
                                                        // that no longer holds an "@" token.
                                                        showReferenceMentions.value = false
                                                    }
                                                }
                                                .padding(horizontal = 10.dp, vertical = 8.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // The leading visual matches the branch chosen for
                                            // chipRecipe: animated badge for video, round
                                            // thumbnail for images with a preview, and the
                                            // recipe's text icon otherwise.
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                if (isVideoChip) {
                                                    ChatSpecialGlyphGifBadge(
                                                        recipe = chipRecipe,
                                                        modifier = Modifier.size(20.dp)
                                                    )
                                                } else if (isImageWithPreview) {
                                                    ChatMediaThumb(
                                                        recipe = chipRecipe,
                                                        modifier = Modifier.size(22.dp).clip(CircleShape)
                                                    )
                                                } else {
                                                    // orEmpty guards a null icon, but every recipe built
                                                    // above sets one.
                                                    Text(chipRecipe.icon.orEmpty(), style = MaterialTheme.typography.bodySmall)
                                                }
                                                Spacer(modifier = Modifier.width(6.dp))
                                                // maxLines = 1 keeps long file names from making a
                                                // chip taller than the others in the row.
                                                Text(
                                                    attachment.displayLabel,
                                                    color = textPrimary,
                                                    fontSize = 12.sp,
                                                    maxLines = 1
                                                )
                                            }
                                            Spacer(modifier = Modifier.width(6.dp))
                                            // The trailing glyph changes meaning by kind. For
                                            // media it expands to the preview, the same as tapping
                                            // the chip. For other files it removes the attachment.
                                            // Its own clickable handles taps on the glyph, so the
                                            // chip's suggestion handler does not run for them.
                                            Text(
                                                if (isVideoChip || isImageWithPreview) "⤢" else "×",
                                                color = textSecondary,
                                                fontSize = if (isVideoChip || isImageWithPreview) 11.sp else 14.sp,
                                                modifier = Modifier.clickable(interactionSource = chipInteraction, indication = null) {
                                                    // Media chips can't be removed from this glyph. It
                                                    // only opens previewMediaAttachment, which the
                                                    // caller observes.
                                                    if (isVideoChip || isImageWithPreview) {
                                                        previewMediaAttachment.value = attachment
                                                    } else {
                                                        // If either side has a non-blank fileUrl, removal
                                                        // matches by URL, so every pending entry sharing the
                                                        // tapped URL is removed together. Removing an entry
                                                        // whose URL is "" keeps a current entry whose URL is
                                                        // "u", because "u" != "". Only when both URLs are
                                                        // blank does it fall back to whole-object equality.
                                                        pendingAttachments.value = pendingAttachments.value.filterNot { current ->
                                                            if (attachment.fileUrl.isNotBlank() || current.fileUrl.isNotBlank()) {
                                                                current.fileUrl == attachment.fileUrl
                                                            } else {
                                                                current == attachment
                                                            }
                                                        }
                                                        // Removing a non-media attachment also wipes the
                                                        // entire draft, which drops any suggestion text that
                                                        // pointed at it.
                                                        inputValue.value = TextFieldValue("")
                                                        showReferenceMentions.value = false
                                                    }
                                                }
                                            )
                                        }
                                    }
                                }
                            }

                            // The input row lays out left to right: the add button, a field that
                            // takes the remaining width, then either the send button or the typing
                            // indicator.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The button only raises showImageSourceChoice. Whatever observes
                                // that flag has to present the choice and add attachments to
                                // pendingAttachments.
                                IconButton(
                                    onClick = { showImageSourceChoice.value = true },
                                    modifier = Modifier
                                        .size(44.dp)
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(cardBackground)
                                ) {
                                    Text("➕", color = textPrimary, style = MaterialTheme.typography.bodyLarge)
                                }

                            // The field and the mention DropdownMenu share this Box. That anchors
                            // the menu to the field's top-start corner instead of to the whole
                            // row.
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                // A VisualTransformation only changes how the text is drawn.
                                // inputValue and everything sent still hold the plain text the
                                // user typed.
                                OutlinedTextField(
                                    value = inputValue.value,
                                    onValueChange = { newValue ->
                                        inputValue.value = newValue
                                        // Show the mention menu while the cursor is inside an "@" token
                                        val cursor = newValue.selection.end.coerceAtMost(newValue.text.length)
                                        val tokenStart = newValue.text.take(cursor).lastIndexOf('@')
                                        showReferenceMentions.value = if (tokenStart == -1) {
                                            // With no "@" before the cursor there is no token, so
                                            // the menu closes.
                                            false
                                        } else {
                                            // The substring runs from the "@" to the cursor. Trace
                                            // "hi @ab" with the cursor at 6: take(6) is "hi @ab",
                                            // lastIndexOf gives 3, and the token is "@ab". The
                                            // character at index 2 is a space, so the boundary
                                            // holds and the menu opens.
                                            val textFromToken = newValue.text.substring(tokenStart, cursor)
                                            // The "@" must begin the text or follow whitespace. In
                                            // "a@b" the character before "@" is 'a', so the menu
                                            // stays closed.
                                            val boundaryBefore = tokenStart == 0 || newValue.text[tokenStart - 1].isWhitespace()
                                            // Only the space character ends a token here, while
                                            // the boundary test accepts any whitespace. In "@ab
                                            // cd" with the cursor at the end, the token holds a
                                            // space, so the menu closes.
                                            boundaryBefore && !textFromToken.contains(' ')
                                        }
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth(),
                                    placeholder = { Text("输入消息...", color = textSecondary, fontSize = 15.sp) },
                                    visualTransformation = ChatReferenceVisualTransformation(accentGreen),
                                    maxLines = 4,
                                    minLines = 1,
                                    shape = RoundedCornerShape(16.dp),
                                    colors = TextFieldDefaults.colors(
                                        focusedTextColor = textPrimary,
                                        unfocusedTextColor = textPrimary,
                                        focusedContainerColor = inputBackground,
                                        unfocusedContainerColor = inputBackground,
                                        cursorColor = purple700,
                                        focusedIndicatorColor = purple700.copy(alpha = 0.6f),
                                        unfocusedIndicatorColor = inputBorder
                                    )
                                )
                                // The menu is driven only by showReferenceMentions. Dismissing it
                                // or picking an item sets that flag to false, and the next edit
                                // recomputes it.
                                DropdownMenu(
                                    expanded = showReferenceMentions.value,
                                    onDismissRequest = { showReferenceMentions.value = false },
                                    modifier = Modifier
                                        .widthIn(min = 270.dp, max = 330.dp)
                                        .background(darkBackground2)
                                ) {
                                    // Candidates are rebuilt from the current pending attachments
                                    // on each recomposition, so a removed attachment drops out of
                                    // the menu right away.
                                    waitingReferenceCandidates(pendingAttachments.value).forEach { candidate ->
                                        DropdownMenuItem(
                                            text = {
                                                Text(
                                                candidate.label,
                                                color = textPrimary,
                                                maxLines = 1
                                            )
                                            },
                                            onClick = {
                                                inputValue.value = insertWaitingMention(inputValue.value, candidate.label)
                                                showReferenceMentions.value = false
                                            }
                                        )
                                    }
                                }
                            }

                            // Sending is possible with text alone or with attachments alone. A
                            // draft of only spaces and no attachments leaves the button disabled.
                            val canSend = inputValue.value.text.isNotBlank() || pendingAttachments.value.isNotEmpty()
                            // While a reply is in progress the send button is not composed at all.
                            // Only the fixed stop glyph appears in its place.
                            if (isTyping.value) {
                                // 停止按钮（红色）
                                IconButton(
                                    onClick = {},
                                    enabled = false,
                                    modifier = Modifier
                                        .size(44.dp)
                                        .clip(CircleShape)
                                        .background(
                                            Brush.linearGradient(
                                                colors = listOf(
                                                    Color(0xFFEF4444),
                                                    Color(0xFFB91C1C)
                                                )
                                            )
                                        )
                                ) {
                                    // The square glyph is white on the fixed two-colour gradient
                                    // set above.
                                    Text(
                                        "■",
                                        color = Color.White,
                                        style = MaterialTheme.typography.bodyLarge
                                    )
                                }
                            } else {
                                // The text is trimmed and normalized once, and the attachment list
                                // is copied with toList. Every later step then works from this
                                // snapshot, even after the draft state is cleared at the end.
                                IconButton(
                                    onClick = {
                                        val userText = inputValue.value.text
                                        val trimmedInput = normalizeInputText(userText.trim())
                                        val attachmentsToSend = pendingAttachments.value.toList()

                                        if (shouldApplyInlineOpenAppShortcut(trimmedInput)) {
                                            // The shortcut branch ends the send right here. No
                                            // validation, payload building or stream launch
                                            // happens. The app index comes from the same
                                            // normalized text that the shortcut check accepted.
                                            val selectedAppIndex = resolveInlineOpenAppIndex(trimmedInput)
                                            // The draft, attachments and mention menu are cleared
                                            // before the messages are appended and navigation
                                            // runs, so the composer is already empty on the way
                                            // out.
                                            inputValue.value = TextFieldValue("")
                                            pendingAttachments.value = emptyList()
                                            showReferenceMentions.value = false
                                            // ifBlank supplies fixed placeholder text, so a user
                                            // message is recorded even when the normalized input
                                            // is blank.
                                            messages.add(UiChatMessage(role = "user", text = trimmedInput.ifBlank { "（打开应用）" }))
                                            messages.add(
                                                UiChatMessage(
                                                    role = "assistant",
                                                    text = "✅ 已为你打开对应应用～"
                                                )
                                            )
                                            // The index goes to the caller's navigation callback.
                                            // The reply message is added locally and never comes
                                            // from the chat API.
                                            onNavigateToAppSection(selectedAppIndex)
                                            // The labeled return leaves the whole onClick lambda,
                                            // not just this if block.
                                            return@IconButton
                                        }

                                        // A refused message keeps the typed text and attachments as the draft.
                                        runCatching {
                                            // The check runs against the chat API chosen for the
                                            // current conversation, with attachments converted to
                                            // their stored form. Any exception it throws counts as
                                            // a refusal.
                                            validateChatInput(prefsManager.getCurrentChatApiForConversation(), trimmedInput, attachmentsToSend.map { it.toStoredAttachment() })
                                        }.onFailure {
                                            // The exception's message is shown as it stands. If
                                            // the message is null, the toast has no text.
                                            Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show()
                                            // onFailure is inline, so this labeled return exits
                                            // the onClick lambda itself and none of the send steps
                                            // below run.
                                            return@IconButton
                                        }

                                        val multimodalPayload = buildMultimodalPayloadFromAttachments(attachmentsToSend)
                                        val storedMedia = toUiPrivateMedia(attachmentsToSend)
                                        plannedUserMessageContent(
                                            context = context,
                                            typedInput = trimmedInput,
                                            pendingAttachments = attachmentsToSend
                                        ).let { storedContent ->
                                            messages.add(
                                                UiChatMessage(
                                                    role = "user",
                                                    text = storedContent,
                                                    attachments = storedMedia
                                                )
                                            )
                                            // The user message has just been added, so both
                                            // messages.toList() snapshots include it. The
                                            // conversation id and list are passed twice: once as
                                            // their current values and once as the MutableState
                                            // holders, which leaves the callee free to write new
                                            // values back. smartAssistant is fixed to false on
                                            // this path. The same stored content is passed as both
                                            // the stored content and the fallback.
                                            launchWaitingChatStream(
                                                context = context,
                                                onNotificationRuntimePermissionMissing = {
                                                    requestNotificationPermissionIfNeeded(context, notificationPermissionLauncher)
                                                },
                                                trimmedInput = trimmedInput,
                                                updatedHistory = messages.toList(),
                                                multimodalPayload = multimodalPayload,
                                                smartAssistant = false,
                                                prefsManager = prefsManager,
                                                currentConversationId = currentConversationId.value,
                                                currentConversations = conversations.value,
                                                screenActive = screenActive,
                                                messages = messages,
                                                isTyping = isTyping,
                                                currentConversationIdState = currentConversationId,
                                                conversationsState = conversations,
                                                thinkingSteps = thinkingSteps,
                                                thinkingStatus = thinkingStatus,
                                                streamingReasoning = streamingReasoning,
                                                listState = listState,
                                                onNavigateToAppSection = onNavigateToAppSection,
                                                onPrepareImagePrompt = onPrepareImagePrompt,
                                                onPrepareVideoPrompt = onPrepareVideoPrompt,
                                                storedUserContent = storedContent,
                                                userContentFallback = storedContent,
                                                storedUserMedia = storedMedia,
                                                outgoingConversation = messages.toList()
                                            )
                                        }

                                        inputValue.value = TextFieldValue("")
                                        pendingAttachments.value = emptyList()
                                        showReferenceMentions.value = false
                                    },
                                    enabled = canSend,
                                    modifier = Modifier
                                        .size(44.dp)
                                        .clip(CircleShape)
                                        .background(
                                            if (canSend) {
                                                // An enabled button uses the purple gradient.
                                                Brush.linearGradient(listOf(purple700, purple800))
                                            } else {
                                                // A disabled button uses a gradient made of the same
                                                // colour twice, so it draws as flat card background
                                                // while keeping the Brush type.
                                                Brush.linearGradient(listOf(cardBackground, cardBackground))
                                            }
                                        )
                                ) {
                                    // The arrow's colour follows canSend, so its dimmed look
                                    // always matches the button's enabled state.
                                    Text(
                                        "↑",
                                        color = if (canSend) Color.White else textSecondary,
                                        style = MaterialTheme.typography.bodyLarge
                                    )
                                }
                            }
                            }
                        }
        }
}
