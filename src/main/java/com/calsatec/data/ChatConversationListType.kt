/*
 * Gives Gson the full List<ChatConversation> type, which erasure would otherwise lose.
 */
package com.calsatec.data

import com.google.gson.reflect.TypeToken
import com.calsatec.model.ChatConversation

class ChatConversationListType : TypeToken<List<ChatConversation>>()
