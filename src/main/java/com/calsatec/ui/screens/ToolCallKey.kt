/*
 * Builds a string key for a tool call by prefixing its id: an id of 7 gives "tool-7".
 */
package com.calsatec.ui.screens

import com.calsatec.model.ChatGenerationToolCall

internal object ToolCallKey : (ChatGenerationToolCall) -> Any {
    override fun invoke(it: ChatGenerationToolCall): Any {
        return "tool-" + it.id
    }
}
