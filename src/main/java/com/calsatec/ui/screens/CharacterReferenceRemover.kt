/*
 * Removes one reference from a character through the repository and forwards the returned
 * workspace to onWorkspaceChanged. The project id comes from the project given at construction,
 * not from the character.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaCharacter
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class CharacterReferenceRemover(
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject
) : (DramaCharacter, String) -> Unit {
    override fun invoke(character: DramaCharacter, referenceId: String) {
        onWorkspaceChanged(repository.removeCharacterReference(project.id, character.id, referenceId))
    }
}
