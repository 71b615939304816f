/*
 * Composable callback that shows the draft's length against a 40-character limit in small tertiary
 * text.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.TextTertiary

internal class NoteCounterText(
    private val noteDraft: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state during composition makes the counter recompose whenever the draft
        // changes.
        Text("${noteDraft.value.length}/40", color = TextTertiary, fontSize = 11.sp)
    }
}
