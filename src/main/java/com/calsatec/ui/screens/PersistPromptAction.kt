/*
 * Click handler that passes its captured repository, project, shot, trace tag, episode id,
 * callback, context and prompt state straight to the file-level persistPrompt function.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

private class PersistPromptAction(
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val shot: StoryboardShot,
    private val assetTraceTag: String,
    private val episodeId: String,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val context: Context,
    private val promptDraft: MutableState<TextFieldValue>,
    private val promptExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The argument order differs from generateShot's, with promptDraft and promptExpanded
        // last; the state holders themselves are passed, so persistPrompt reads the text as it is
        // at click time.
        persistPrompt(
            repository,
            project,
            shot,
            assetTraceTag,
            episodeId,
            onWorkspaceChanged,
            context,
            promptDraft,
            promptExpanded,
        )
    }
}
