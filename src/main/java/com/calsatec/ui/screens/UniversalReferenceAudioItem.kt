/*
 * Builds lazy-list item content showing an add slot for audio, wired to onAddAudio.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun universalReferenceAudioItem(
    onAddAudio: () -> Unit
): @Composable LazyItemScope.() -> Unit = { UniversalReferenceAddSlot("音频", onAddAudio) }
