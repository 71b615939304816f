package com.calsatec.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.calsatec.data.StoryboardPromptComposer
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.ShotVideoCandidate
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoReferenceAsset
import com.calsatec.model.VideoWorkspace

private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readTextField(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun readFlagC(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagD(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagD(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagE(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagE(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagF(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagF(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShotFrameTarget(state: MutableState<ShotFrameTarget>): ShotFrameTarget = state.value

private fun readFlagG(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagG(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagH(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagH(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagI(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagI(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString(state: MutableState<String>): String = state.value

private fun readVideoReferenceAsset(state: MutableState<VideoReferenceAsset?>): VideoReferenceAsset? = state.value

private fun readStringB(state: MutableState<String?>): String? = state.value

private fun readShotVideoCandidate(state: MutableState<ShotVideoCandidate?>): ShotVideoCandidate? = state.value

private fun readShotVideoCandidateB(state: MutableState<ShotVideoCandidate?>): ShotVideoCandidate? = state.value

private fun readFlagJ(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagJ(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagK(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagK(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringC(state: MutableState<String?>): String? = state.value

private fun readFlagL(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagL(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun persistPrompt(
    repository: VideoProjectRepository,
    initialProject: VideoProject,
    initialShot: StoryboardShot,
    assetTraceTag: String,
    episodeId: String,
    onWorkspaceDelta: (VideoWorkspace) -> Unit,
    context: Context,
    promptText: MutableState<TextFieldValue>,
    hasPromptDraft: MutableState<Boolean>,
    showToast: Boolean = true,
): StoryboardShot {
    // The repository copy is preferred over the caller's snapshot, and the snapshot is used when
    // the project or shot is not found. This lets edits saved elsewhere since the card was built
    // get merged.
    val latestProject = repository.load().projects.firstOrNull { it.id == initialProject.id } ?: initialProject
    val latestEpisode = latestProject.episodes.firstOrNull { it.id == episodeId }
    val latestShot = latestEpisode?.shots?.firstOrNull { it.id == initialShot.id } ?: initialShot
    val detectedDuration = StoryboardPromptComposer.detectPromptDuration(readTextField(promptText).text)
    // Saving the prompt always marks the shot approved.
    val manuallyEditedShot = StoryboardPromptComposer.applyPromptParameters(
        latestShot.copy(
            visualPrompt = readTextField(promptText).text,
            reviewStatus = "approved",
        ),
    )
    // In auto mode the duration comes from the prompt text and falls back to the stored seconds
    // when none is detected. In any other mode the value from applyPromptParameters is kept.
    val effectiveDurationSeconds = if (latestShot.durationMode == "auto") {
        detectedDuration?.effectiveSeconds ?: latestShot.durationSeconds
    } else {
        manuallyEditedShot.durationSeconds
    }
    // durationMode is always taken from the stored shot, not from the parsed prompt, so saving a
    // prompt never switches a shot between auto and fixed duration.
    val synced = StoryboardPromptComposer.syncReferences(
        manuallyEditedShot.copy(
            visualPrompt = StoryboardPromptComposer.embedVideoParameterMetadata(
                readTextField(promptText).text,
                manuallyEditedShot.copy(durationMode = latestShot.durationMode),
            ),
            durationSeconds = effectiveDurationSeconds,
            durationMode = latestShot.durationMode,
        ),
        latestProject,
    )
    Log.d(
        assetTraceTag,
        "persistPrompt shot=${initialShot.id} mentions=${readTextField(promptText).text.count { it == '@' }} " +
            "latestRefs=${latestShot.referenceAssetIds} latestManual=${latestShot.manualReferenceAssetIds} " +
            "syncedRefs=${synced.referenceAssetIds} syncedManual=${synced.manualReferenceAssetIds}",
    )
    // This is set only inside the update block. If that block does not run, the function returns
    // synced instead.
    var savedShot: StoryboardShot? = null
    val updatedWorkspace = repository.updateShot(
        initialProject.id,
        episodeId,
        initialShot.id,
    ) { currentShot ->
        // Merge with the stored shot, keeping first/last frame references out of the general reference lists.
        val frameReferenceIds = setOf(
            currentShot.firstFrameReferenceAssetId,
            currentShot.lastFrameReferenceAssetId,
        ).filter { it.isNotBlank() }.toSet()
        // Stored and synced ids are unioned, not replaced, so a reference dropped from the prompt
        // text stays on the shot. Frame ids are filtered out of both lists.
        val preservedReferenceAssetIds =
            (currentShot.referenceAssetIds + synced.referenceAssetIds)
                .filterNot(frameReferenceIds::contains)
                .distinct()
        val preservedReferenceAssetNames =
            currentShot.referenceAssetNames + synced.referenceAssetNames
        val preservedManualReferenceAssetIds =
            (currentShot.manualReferenceAssetIds + synced.manualReferenceAssetIds)
                .filterNot(frameReferenceIds::contains)
                .distinct()

        // The frame references come from the stored shot, so a prompt save never changes them.
        synced.copy(
            referenceAssetIds = preservedReferenceAssetIds,
            referenceAssetNames = preservedReferenceAssetNames,
            manualReferenceAssetIds = preservedManualReferenceAssetIds,
            firstFrameReferenceAssetId = currentShot.firstFrameReferenceAssetId,
            lastFrameReferenceAssetId = currentShot.lastFrameReferenceAssetId,
            updatedAt = System.currentTimeMillis(),
        ).also {
            savedShot = it
            Log.d(
                assetTraceTag,
                "persistPrompt merged shot=${currentShot.id} " +
                    "refs=${it.referenceAssetIds} manual=${it.manualReferenceAssetIds} " +
                    "first=${it.firstFrameReferenceAssetId} last=${it.lastFrameReferenceAssetId}",
            )
        }
    }
    // Called for every save, including silent ones, so the caller's workspace stays current.
    onWorkspaceDelta(updatedWorkspace)
    // Silent saves from generate and preview leave the draft flag set. Only a save with the toast
    // clears it.
    if (showToast) {
        writeFlagA(
            state = hasPromptDraft,
            value = false,
        )
        Toast.makeText(context, "分镜提示词已保存", Toast.LENGTH_SHORT).show()
    }
    return savedShot ?: synced
}

private fun generateShot(
    shot: StoryboardShot,
    onGenerateShot: () -> Unit,
    promptText: MutableState<TextFieldValue>,
    repository: VideoProjectRepository,
    initialProject: VideoProject,
    assetTraceTag: String,
    episodeId: String,
    onWorkspaceDelta: (VideoWorkspace) -> Unit,
    context: Context,
    hasPromptDraft: MutableState<Boolean>,
) {
    // The prompt is saved first only when the text differs from the shot's prompt or the shot is
    // not yet approved. That save sets the status to approved, so after this the shot is always
    // approved.
    if (readTextField(promptText).text != shot.visualPrompt || shot.reviewStatus != "approved") {
        persistPrompt(repository, initialProject, shot, assetTraceTag, episodeId, onWorkspaceDelta, context, promptText, hasPromptDraft, showToast = false)
    }
    // This runs after the save, so generation reads the stored prompt, not the unsaved editor
    // text.
    onGenerateShot()
}

private fun previewRequest(
    onPreviewRequest: (StoryboardShot) -> Unit,
    repository: VideoProjectRepository,
    initialProject: VideoProject,
    shot: StoryboardShot,
    assetTraceTag: String,
    episodeId: String,
    onWorkspaceDelta: (VideoWorkspace) -> Unit,
    context: Context,
    promptText: MutableState<TextFieldValue>,
    hasPromptDraft: MutableState<Boolean>,
) {
    // The preview gets the merged shot as saved, including its reference lists, not the card's
    // snapshot.
    onPreviewRequest(persistPrompt(repository, initialProject, shot, assetTraceTag, episodeId, onWorkspaceDelta, context, promptText, hasPromptDraft, showToast = false))
}
