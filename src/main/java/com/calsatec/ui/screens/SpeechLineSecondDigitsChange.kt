/*
 * Parses edited text into endSecond and writes an updated copy of the ShotSpeechLine draft back
 * into the shared MutableState.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ShotSpeechLine
import kotlin.jvm.internal.Lambda
import kotlin.text.toIntOrNull

private class SpeechLineSecondDigitsChange(
    private val draftDelegate: MutableState<ShotSpeechLine>,
) : Lambda<Function1<String, Unit>>(1), Function1<String, Unit> {
    override fun invoke(it: String) {
        val d = draftDelegate.value
        // Stray characters are removed, so "4s" gives 4; text with no digits gives 0.
        draftDelegate.value =
            d.copy(endSecond = it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0)
    }
}
