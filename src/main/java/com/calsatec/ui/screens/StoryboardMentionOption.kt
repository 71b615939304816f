/*
 * Describes one mention choice: its token, display text, aliases and optional character, asset or
 * material ids.
 */
package com.calsatec.ui.screens

internal data class StoryboardMentionOption(
    val token: String,
    val label: String,
    val description: String,
    val aliases: List<String> = emptyList(),
    val characterId: String? = null,
    val assetId: String? = null,
    val materialId: String? = null,
    val materialAssetIds: List<String> = emptyList()
)
