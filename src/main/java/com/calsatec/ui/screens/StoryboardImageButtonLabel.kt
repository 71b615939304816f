/*
 * Chooses the storyboard image button text: the upload label while the draft's image path is
 * blank, otherwise the replace label.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsatec.model.StoryboardShot

internal class StoryboardImageButtonLabel(
    private val draft: MutableState<StoryboardShot>
) {
    @Composable
    fun RowScope.Content() {
        Text(if (draft.value.storyboardImagePath.isBlank()) "上传参考图" else "更换参考图")
    }
}
