/*
 * Builds the character to save when invoked. An edit keeps the original's id and createdAt, while
 * a new character gets a random UUID. Then onSave receives trimmed name and voice_id plus
 * updatedAt.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaCharacter
import java.util.UUID

internal class DramaCharacterSaveAction(
    private val onSave: (DramaCharacter) -> Unit,
    private val original: DramaCharacter?,
    private val name: MutableState<String>,
    private val voiceId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // One timestamp is shared, so a new character's createdAt equals its updatedAt.
        val now = System.currentTimeMillis()
        val base = original ?: DramaCharacter(UUID.randomUUID().toString(), createdAt = now)
        onSave(base.copy(name = name.value.trim(), voiceProfileId = voiceId.value.trim(), updatedAt = now))
    }
}
