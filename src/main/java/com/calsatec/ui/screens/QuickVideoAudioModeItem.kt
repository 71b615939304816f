/*
 * Renders a labelled horizontal row of choice chips, one per entry in VideoAudioMode.options,
 * bound to a shared string state. Tapping a chip writes its option into audioMode, and the chip
 * matching the current value is drawn as selected, so the caller's state both drives and receives
 * the selection.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.model.VideoAudioMode
import com.calsatec.ui.theme.textSecondary

internal class QuickVideoAudioModeItem(
    private val audioMode: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text("声音方案", color = textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(7.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            val options = VideoAudioMode.options
            items(options.size) { index ->
                val mode = options[index]
                // Selection is by string equality, so if audioMode holds a value not in options,
                // no chip appears selected.
                VideoChoiceChip(mode, audioMode.value == mode) {
                    audioMode.value = mode
                }
            }
        }
    }
}
