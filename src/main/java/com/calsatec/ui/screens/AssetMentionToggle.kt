/*
 * Toggles an asset's "@name" mention in a storyboard prompt. A selected asset's token is removed
 * and an unselected one is appended, then promptValue gets the new text with the cursor at its
 * end. The resolver's pair is passed to onContentChange as the new text, the character ids and the
 * asset ids, with the asset's referenceAssetIds removed from or merged into the asset ids.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.calsatec.model.ProjectAsset
import com.calsatec.model.StoryboardShot

private class AssetMentionToggle(
    private val asset: ProjectAsset,
    private val selected: Boolean,
    private val mentionOptions: List<StoryboardMentionOption>,
    private val shot: StoryboardShot,
    private val onContentChange: (String, List<String>, List<String>) -> Unit,
    private val promptValue: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        val token = "@${asset.name}"
        val next = if (selected) {
            removeStoryboardToken(promptValue.value.text, token)
        } else appendStoryboardToken(promptValue.value.text, token)
        // This is read before promptValue is reassigned, so it still holds the text that next was
        // built from, for the resolver to compare against.
        val oldText = promptValue.value.text
        promptValue.value = TextFieldValue(next, TextRange(next.length))
        val emitted = resolveStoryboardMentionsPreservingHidden(
            text = next,
            oldText = oldText,
            options = mentionOptions,
            characterIds = shot.characterIds.orEmpty(),
            assetIds = shot.referenceAssetIds.orEmpty(),
        )
        onContentChange(
            next,
            emitted.first,
            if (selected) {
                // Deselecting drops every id in the asset's referenceAssetIds. Selecting appends
                // them, and distinct() stops ids from repeating.
                emitted.second - asset.referenceAssetIds.orEmpty().toSet()
            } else {
                (emitted.second + asset.referenceAssetIds.orEmpty()).distinct()
            },
        )
    }
}
