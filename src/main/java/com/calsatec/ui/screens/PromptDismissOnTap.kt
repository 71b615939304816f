/*
 * Tap handler that shares the promptExpanded, promptDraft and candidatesExpanded states with the
 * screen. It closes the prompt editor first, or otherwise the candidate list. Saving is left to
 * persistPrompt, together with the repository, project, shot and workspace callback.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.input.TextFieldValue
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

// A tap collapses the open prompt editor (saving it first), otherwise the open candidate list.
private class PromptDismissOnTap(
    private val focusManager: FocusManager,
    private val promptExpanded: MutableState<Boolean>,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val shot: StoryboardShot,
    private val assetTraceTag: String,
    private val episodeId: String,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val context: Context,
    private val promptDraft: MutableState<TextFieldValue>,
    private val candidatesExpanded: MutableState<Boolean>
) : (Offset) -> Unit {
    /**
     * The tap offset is ignored, and only the two expanded flags decide the outcome.
     */
    override fun invoke(it: Offset) {
        if (promptExpanded.value) {
            // Focus is cleared with force before saving, so the text field gives up focus in any
            // case.
            focusManager.clearFocus(force = true)
            persistPrompt(repository, project, shot, assetTraceTag, episodeId, onWorkspaceChanged, context, promptDraft, promptExpanded)
            // After either branch the candidate list is closed. If neither panel was expanded, the
            // tap does nothing.
            candidatesExpanded.value = false
        } else if (candidatesExpanded.value) {
            candidatesExpanded.value = false
        }
    }
}
