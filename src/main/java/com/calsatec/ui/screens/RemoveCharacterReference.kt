/*
 * Removes one reference image from a character of the given project through the repository, then
 * passes the workspace the repository returns to onWorkspaceChanged.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaCharacter
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class RemoveCharacterReference(
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject
) : (DramaCharacter, String) -> Unit {
    override fun invoke(character: DramaCharacter, assetId: String) {
        // The repository call finishes before the callback runs, because its return value is the
        // callback's argument.
        onWorkspaceChanged(
            repository.removeCharacterReference(
                projectId = project.id,
                characterId = character.id,
                assetId = assetId
            )
        )
    }
}
