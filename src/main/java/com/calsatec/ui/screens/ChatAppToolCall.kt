/*
 * Holds a tool call's name and its arguments as plain strings.
 */
package com.calsatec.ui.screens

internal data class ChatAppToolCall(
    val name: String,
    val arguments: String,
)
