/*
 * Callable that holds everything a preview request needs and forwards it to previewRequest when
 * invoked, so a composable can take a no-argument action. The prompt draft and expanded flag are
 * shared mutable states, so the screen that owns them sees any writes that previewRequest makes.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class PreviewRequestAction(
    private val onPreviewRequest: (StoryboardShot) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val shot: StoryboardShot,
    private val assetTraceTag: String,
    private val episodeId: String,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val context: Context,
    private val promptDraft: MutableState<TextFieldValue>,
    private val promptExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional, so any reordering of previewRequest's parameters must be
        // copied here.
        previewRequest(onPreviewRequest, repository, project, shot, assetTraceTag, episodeId, onWorkspaceChanged, context, promptDraft, promptExpanded)
    }
}
