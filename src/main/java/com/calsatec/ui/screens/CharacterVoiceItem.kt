/*
 * Renders one lazy-list item: DialogueMetrics for the project's shots, an 8 dp gap, then
 * CharacterVoiceSection. Choosing a character writes a "character" VoiceTarget holding that
 * character's id into the shared voiceTarget state, where the screen's other code reads it.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calsatec.model.AudioVoicePreset
import com.calsatec.model.DramaCharacter
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject

internal class CharacterVoiceItem(
    val project: VideoProject,
    val shots: List<StoryboardShot>,
    val voices: List<AudioVoicePreset>,
    val voiceTarget: MutableState<VoiceTarget?>
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        DialogueMetrics(
            project, shots,
        )
        Spacer(
            Modifier.height(8.dp),
        )
        // Picking a character opens the voice selector for that character
        val lambda = remember(voiceTarget) {
            { character: DramaCharacter ->
                voiceTarget.value = com.calsatec.ui.screens.VoiceTarget("character", character.id)
            }
        }
        CharacterVoiceSection(
            project,
            voices,
            lambda,
        )
    }
}
