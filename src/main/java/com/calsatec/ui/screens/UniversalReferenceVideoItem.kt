package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Builds lazy-list item content showing an add slot for video, wired to onAddVideo.
 */
internal fun universalReferenceVideoItem(
    onAddVideo: () -> Unit
): @Composable LazyItemScope.() -> Unit = { UniversalReferenceAddSlot("视频", onAddVideo) }
