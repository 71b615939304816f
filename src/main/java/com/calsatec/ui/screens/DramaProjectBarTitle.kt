/*
 * Renders a project's title as a single line of text, ellipsized when it is wider than the space,
 * as a callable composable object.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.calsatec.model.VideoProject

internal class DramaProjectBarTitle(
    private val item: VideoProject
) {
    @Composable
    operator fun invoke() {
        Text(
            item.title,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
