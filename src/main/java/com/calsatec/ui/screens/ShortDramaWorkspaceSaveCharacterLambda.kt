/*
 * Saves the character from the editor fields into its project, then closes the editor. The project
 * is reloaded from the repository by id, and nothing happens if it is no longer stored. The
 * editing id picks an existing character. When no character matches, as with an empty or stale id,
 * a new one with a random UUID is created instead. All four text fields are trimmed before being
 * copied in.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaCharacter
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import java.util.UUID

private class ShortDramaWorkspaceSaveCharacterLambda(
    private val repository: VideoProjectRepository,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val project: VideoProject,
    private val editingCharacterIdState: MutableState<String>,
    private val characterNameState: MutableState<String>,
    private val characterAppearanceState: MutableState<String>,
    private val characterPersonalityState: MutableState<String>,
    private val characterVoiceProfileIdState: MutableState<String>,
    private val showCharacterEditorState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The captured project only supplies the id; the characters come from this freshly loaded
        // copy.
        val current = repository.load().projects
            .firstOrNull { item -> item.id == project.id }
            ?: return
        val editingCharacter = (current.characters ?: emptyList())
            .firstOrNull { item -> item.id == editingCharacterIdState.value }
        // copy keeps an existing character's id and other fields, replacing only the four edited
        // values.
        val character = (editingCharacter ?: DramaCharacter(id = UUID.randomUUID().toString())).copy(
            name = characterNameState.value.trim(),
            appearance = characterAppearanceState.value.trim(),
            personality = characterPersonalityState.value.trim(),
            voiceProfileId = characterVoiceProfileIdState.value.trim(),
        )
        // A new character is appended; an edited one replaces its old entry.
        val characters = if (editingCharacter == null) {
            (current.characters ?: emptyList()) + character
        } else {
            (current.characters ?: emptyList()).map { item ->
                if (item.id == editingCharacter.id) character else item
            }
        }
        // The workspace returned by upsertProject is passed to the caller, so the caller sees the
        // saved list.
        onWorkspaceChanged(
            repository.upsertProject(current.copy(characters = characters)),
        )
        // When the project was not found, the early return skips this line and the editor stays
        // open.
        showCharacterEditorState.value = false
    }
}
