/*
 * Maps a chat message to its id for use as a per-message key.
 */
package com.calsatec.ui.screens

private object MessageIdSelector : (UiChatMessage) -> Any {
    override fun invoke(it: UiChatMessage): Any {
        return it.id
    }
}
