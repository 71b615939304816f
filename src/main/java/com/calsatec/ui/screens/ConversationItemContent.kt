/*
 * Renders one card in the conversation list and writes the user's taps into state that the caller
 * owns. Tapping the card body switches the active conversation. It saves the id, reloads the
 * shared message list from that conversation's stored messages, clears its unread mark, resets
 * typing, reasoning and draft state, and closes the manager. The export, rename and delete
 * controls only close the manager and fill state holders, or pass the conversation to
 * ExportChatAction, so that code elsewhere acts on it. Every input is a MutableState or snapshot
 * list, so writes here reach every composable that reads them.
 */
package com.calsatec.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ChatConversation
import com.calsatec.model.ChatMessage
import com.calsatec.ui.theme.CardBackground
import com.calsatec.ui.theme.CardBorder
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.TextPrimary
import com.calsatec.ui.theme.TextTertiary

/**
 * 对话列表单条卡片：点击卡片切换到该对话，右侧为导出、重命名、删除按钮。
 */
@Composable
internal fun ConversationItem(
    item: ChatConversation,
    currentConversationId: MutableState<String>,
    prefsManager: PreferencesManager,
    messages: SnapshotStateList<UiChatMessage>,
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
    exportChatLauncher: ManagedActivityResultLauncher<String, Uri?>,
    exportTargetConversation: MutableState<ChatConversation?>,
    renameConversationValue: MutableState<String>,
    renameConversation: MutableState<ChatConversation?>,
    deleteConversation: MutableState<ChatConversation?>
) {
    item.let { conv ->
        val isSelected = conv.id == currentConversationId.value
        // A card counts as selected when its id equals the current conversation id. Selection sets
        // a purple fill at 22% alpha, a purple border and a bold name. Other cards use the card
        // background and border colors.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(if (isSelected) Purple700.copy(alpha = 0.22f) else CardBackground)
                .border(1.dp, if (isSelected) Purple700 else CardBorder, RoundedCornerShape(10.dp))
                .clickable {
                    // 切换到该对话并重置当前输入与生成状态
                    currentConversationId.value = conv.id
                    // Saves the chosen id through prefsManager as well as setting the in-memory
                    // state above.
                    prefsManager.saveCurrentConversationId(conv.id)
                    // The list is cleared before adding, so it holds only this conversation's
                    // messages instead of appending them to the previous conversation's list.
                    messages.clear()
                    messages.addAll(conv.messages.map { it.toUiMessage() })
                    // Set subtraction builds a new set, which is then assigned to the state. For
                    // example, {a, b} minus a gives {b}. An id that was not in the set leaves the
                    // contents unchanged.
                    unreadConversationIds.value = unreadConversationIds.value - conv.id
                    // Resets the typing flag, thinking status, steps and streamed reasoning, so no
                    // progress from the previous conversation shows in this one.
                    isTyping.value = false
                    thinkingStatus.value = ""
                    thinkingSteps.value = emptyList()
                    streamingReasoning.value = ""
                    // Drops the unsent draft text and pending attachments, and hides the reference
                    // mention list.
                    inputValue.value = TextFieldValue("")
                    pendingAttachments.value = emptyList()
                    showReferenceMentions.value = false
                    // The manager is closed only after all state for the new conversation has been
                    // set.
                    showConversationManager.value = false
                }
                .padding(start = 12.dp, top = 9.dp, end = 4.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Weight 1f gives the text column all width left after the fixed-size buttons. The
            // name is cut to one line, so long names cannot push the buttons off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = conv.name,
                    color = TextPrimary,
                    fontSize = 14.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1
                )
                // The count comes from the messages stored on the conversation object. It does not
                // come from the live messages list, so a conversation with no messages shows 0.
                Text("${conv.messages.size} 条消息", color = TextTertiary, fontSize = 10.sp)
            }

            // 未读角标（红色小圆点）
            if (unreadConversationIds.value.contains(conv.id)) {
                // The red dot appears only while this id is in the unread set. A tap on the card
                // removes the id, which hides the dot.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 4.dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFEF4444))
                )
            }

            // 导出
            TextButton(
                onClick = ExportChatAction(conv, exportChatLauncher, showConversationManager, exportTargetConversation),
                modifier = Modifier.width(44.dp).height(34.dp),
                contentPadding = PaddingValues(0.dp)
            ) { Text("导出", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            // 重命名
            IconButton(
                onClick = {
                    showConversationManager.value = false
                    renameConversationValue.value = conv.name
                    renameConversation.value = conv
                },
                modifier = Modifier.size(34.dp)
            ) { Text("编辑", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            // 删除
            IconButton(
                onClick = {
                    showConversationManager.value = false
                    deleteConversation.value = conv
                },
                modifier = Modifier.size(34.dp)
            ) { Text("删除", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
