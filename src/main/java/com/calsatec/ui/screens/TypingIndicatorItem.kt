/*
 * Composable lazy-list item that draws the typing indicator from four shared states: the AI avatar
 * path, the thinking status, the thinking steps and the streamed reasoning text.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TypingIndicatorItem(
    private val aiAvatarPath: MutableState<String?>,
    private val thinkingStatus: MutableState<String>,
    private val thinkingSteps: MutableState<List<String>>,
    private val streamingReasoning: MutableState<String>
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        // Each .value is read inside the composable, so this item recomposes whenever any of the
        // four states changes.
        TypingIndicator(
            aiAvatarPath.value,
            thinkingStatus.value,
            thinkingSteps.value,
            streamingReasoning.value
        )
    }
}
