/*
 * Holds one chat message; unless passed in, each new instance gets a random UUID id and the local
 * time formatted as HH:mm.
 */
package com.calsatec.ui.screens

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

data class UiChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val text: String = "",
    val attachments: List<UiChatAttachment> = emptyList(),
    val time: String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()),
    val processingSteps: List<String> = emptyList(),
    val sourceTaskId: String = ""
)
