/*
 * Produces a copy of a shot that carries the duration chosen in the settings dialog. The copy has
 * its settings source marked as custom, the duration text in its visual prompt rewritten, and the
 * update time stamped.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.StoryboardShot

internal class ShotDurationUpdate(
    private val modeState: MutableState<String>,
    private val secondsState: MutableState<Int>
) : (StoryboardShot) -> StoryboardShot {
    override fun invoke(it: StoryboardShot): StoryboardShot {
        val mode = modeState.value
        // Stored duration is clamped to 2..999 seconds
        val seconds = secondsState.value.coerceIn(2, 999)
        // For example, 1000 seconds is stored as 999, and the same clamped value is written into
        // the prompt.
        return it.copy(
            durationMode = mode,
            durationSeconds = seconds,
            settingsSource = "custom",
            visualPrompt = replaceShotDurationPrompt(
                it.visualPrompt,
                modeState.value,
                seconds
            ),
            updatedAt = System.currentTimeMillis()
        )
    }
}
