/*
 * Holds one mention's start and end offsets and its query text.
 */
package com.calsatec.ui.screens

internal data class StoryboardMention(
    val start: Int,
    val end: Int,
    val query: String
)
