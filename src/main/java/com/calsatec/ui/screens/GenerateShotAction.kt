/*
 * Click handler that forwards its captured shot, prompt state, repository, project, trace tag,
 * episode id, callback and context unchanged to the file-level generateShot function. promptDraft
 * and promptExpanded are passed as state holders rather than their values, so generateShot can
 * read and write them when invoked.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class GenerateShotAction(
    private val shot: StoryboardShot,
    private val onGenerate: () -> Unit,
    private val promptDraft: MutableState<TextFieldValue>,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val assetTraceTag: String,
    private val episodeId: String,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val context: Context,
    private val promptExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The shot and project are the ones captured at construction; a newer shot or project is
        // seen only if the action is rebuilt with it.
        generateShot(
            shot,
            onGenerate,
            promptDraft,
            repository,
            project,
            assetTraceTag,
            episodeId,
            onWorkspaceChanged,
            context,
            promptExpanded,
        )
    }
}
