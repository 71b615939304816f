/*
 * Confirms a pending character deletion by asking the repository to delete the character from the
 * project and publishing the resulting workspace.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaCharacter
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class CharacterDeleteConfirm(
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val character: DramaCharacter,
    private val deletingCharacter: MutableState<DramaCharacter?>
) : () -> Unit {
    override fun invoke() {
        onWorkspaceChanged(repository.deleteCharacter(project.id, character.id))
        // Clearing the pending character afterwards ends the delete request.
        deletingCharacter.value = null
    }
}
