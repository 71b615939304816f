/*
 * Lists generated videos newest first, making one row per video whose action callbacks are already
 * bound to that video.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.calsatec.model.GeneratedVideo

/**
 * Implements a function of LazyListScope, so an instance can be passed wherever lazy-list content
 * is expected.
 */
internal class VideoHistoryListContent(
    private val videos: List<GeneratedVideo>,
    private val onPlay: (GeneratedVideo) -> Unit,
    private val onStop: (GeneratedVideo) -> Unit,
    private val onFetch: (GeneratedVideo) -> Unit,
    private val onReupload: (GeneratedVideo) -> Unit,
    private val onDelete: (GeneratedVideo) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // Sorts a new copy on each call; the stable sort keeps equal timestamps in input order, so
        // timestamps 5, 9 render as 9 then 5.
        val sorted = videos.sortedByDescending { it.timestamp }
        // Each row's lambdas capture its own video.
        scope.items(sorted) { video ->
            VideoHistoryItem(
                video = video,
                onPlay = { onPlay(video) },
                onStop = { onStop(video) },
                onFetch = { onFetch(video) },
                onReupload = { onReupload(video) },
                onDelete = { onDelete(video) },
            )
        }
    }
}
