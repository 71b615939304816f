/*
 * Orders conversations newest first by updatedAt, because compareValues receives the second
 * argument first.
 */
package com.calsatec.data

import com.calsatec.model.ChatConversation

class ChatConversationMergeComparator : Comparator<ChatConversation> {
    override fun compare(o1: ChatConversation, o2: ChatConversation): Int {
        return compareValues(o2.updatedAt, o1.updatedAt)
    }
}
