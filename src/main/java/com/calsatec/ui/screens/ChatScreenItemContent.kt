/*
 * Draws a two-button action row inside a lazy list item, one button beside the other. The left
 * button hands its click to an ImportChatAction built from the file launcher and the
 * manager-visibility state. The right button builds a ChatConversation, prepends it to the shared
 * list, and swaps the conversation manager for the new-conversation dialog. All state comes in as
 * MutableState owned by the caller, so writes made here recompose whatever reads those holders.
 * ConversationActions builds a fresh instance on each call and invokes it with its own
 * LazyItemScope.
 */
package com.calsatec.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.model.ChatConversation
import com.calsatec.ui.theme.CardBackground
import com.calsatec.ui.theme.CardBorder
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.TextPrimary
import com.calsatec.ui.theme.TextSecondary
import com.calsatec.ui.theme.ThemeState

// Action row in the conversation manager: import a chat from a file, or start a new conversation.
internal class ChatScreenItemContent(
    private val newConversationName: MutableState<String>,
    private val conversations: MutableState<List<ChatConversation>>,
    private val showConversationManager: MutableState<Boolean>,
    private val showNewConversationDialog: MutableState<Boolean>,
    private val importChatLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Both buttons use weight(1f) in this Row, so they split the width left after the 8.dp gap
        // equally; on a 360.dp row each gets (360 - 8) / 2 = 176.dp.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Modifier order matters here: clip comes before background so the fill gets rounded
            // corners, and before clickable so the ripple stays inside them. Padding comes after
            // clickable, so the whole 40.dp-high box responds to taps, not just the icon and
            // label.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(CardBackground)
                    .border(1.dp, CardBorder, RoundedCornerShape(7.dp))
                    // The picked Uri, or null on cancel, arrives in the launcher's own result callback.
                    .clickable(onClick = ImportChatAction(importChatLauncher, showConversationManager))
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null contentDescription keeps the icon out of accessibility output, leaving
                // the text label beside it to describe the button.
                Icon(
                    imageVector = Icons.Default.List,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = TextSecondary
                )
                Spacer(Modifier.width(5.dp))
                // With one line and an ellipsis, a half-width too narrow for the label shows a
                // truncated label ending in an ellipsis instead of wrapping and overflowing the
                // fixed 40.dp height.
                Text(
                    text = "从手机文件导入对话",
                    color = TextSecondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // This button uses the same shape and size as the import button, but with a
            // translucent Purple700 fill at 0.18 alpha and a stronger border at 0.8 alpha.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(Purple700.copy(alpha = 0.18f))
                    .border(1.dp, Purple700.copy(alpha = 0.8f), RoundedCornerShape(7.dp))
                    .clickable {
                        // The name is read at click time. ifBlank replaces empty or
                        // whitespace-only input, such as "  ", with the fixed default label, so a
                        // conversation never gets a blank name.
                        val conversation = ChatConversation(name = newConversationName.value.ifBlank { "\u65b0\u5bf9\u8bdd" })
                        // Assigning a new list, instead of mutating the old one, is what lets the
                        // MutableState notice the change. Prepending puts the new conversation
                        // first. Nothing checks for duplicate names, so two clicks add two
                        // entries.
                        conversations.value = listOf(conversation) + conversations.value
                        // The manager is hidden in the same click handler that opens the dialog,
                        // so one overlay replaces the other.
                        showConversationManager.value = false
                        showNewConversationDialog.value = true
                    }
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The tint is picked from ThemeState at composition time, so a theme change
                // recolours the icon only when this row recomposes.
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (ThemeState.isLight()) Color(0xFF245FDB) else Color(0xFF8FB8FF)
                )
                Spacer(Modifier.width(5.dp))
                // This label clips at the edge instead of ending in an ellipsis like the import
                // label. It otherwise matches that label's size, weight and single line.
                Text(
                    text = "\u65b0\u5efa\u5bf9\u8bdd",
                    color = if (ThemeState.isLight()) TextPrimary else Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Clip
                )
            }
        }
    }

}

// ConversationManagerContent calls this row as ConversationActions inside its LazyColumn item.
@Composable
internal fun LazyItemScope.ConversationActions(
    newConversationName: MutableState<String>,
    conversations: MutableState<List<ChatConversation>>,
    showConversationManager: MutableState<Boolean>,
    showNewConversationDialog: MutableState<Boolean>,
    importChatLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) = ChatScreenItemContent(newConversationName, conversations, showConversationManager, showNewConversationDialog, importChatLauncher)(this)
