/*
 * Runs when a character deletion is confirmed: it closes the confirmation dialog, then passes the
 * workspace returned by the repository to the caller's change callback.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

import kotlin.jvm.functions.Function0

internal class DeleteCharacterConfirmAction constructor(
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val characterId: String,
    private val confirmDeleteCharacterId: MutableState<String?>
) : Function0<Unit> {
    public override operator fun invoke() {
        // The pending ID is cleared before the repository call, so the dialog closes even when the
        // delete takes time.
        confirmDeleteCharacterId.value = null
        onWorkspaceChanged(repository.deleteCharacter(project.id, characterId))
    }
}
