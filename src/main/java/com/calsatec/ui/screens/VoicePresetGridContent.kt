/*
 * Builds the rows of a lazy voice-preset grid, one clickable row per preset in the filtered list,
 * showing its name and labels and highlighted when its id matches the current voice selection. The
 * class is itself a function on LazyGridScope, so a caller can pass an instance wherever grid
 * content is expected. It keeps no state of its own: the selection, loading, playback, job and
 * status holders belong to the caller and are handed unchanged to the row click handler, the
 * preview toggle and the status icon. Because the rows read some of these holders while composing,
 * they recompose when those values change.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.PreferencesManager
import com.calsatec.model.AudioVoicePreset
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textTertiary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The constructor takes the MutableState holders themselves rather than their values, so that the
 * handlers built below can read and write the caller's state.
 */
internal class VoicePresetGridContent(
    private val filteredVoices: List<AudioVoicePreset>,
    private val voiceId: MutableState<String>,
    private val loadingVoiceId: MutableState<String>,
    private val playingVoiceId: MutableState<String>,
    private val player: MutableState<MediaPlayer?>,
    private val playingTaskId: MutableState<String>,
    private val playbackPositionMs: MutableIntState,
    private val playbackDurationMs: MutableIntState,
    private val previewStatus: MutableState<String>,
    private val scope: CoroutineScope,
    private val previewJob: MutableState<Job?>,
    private val prefsManager: PreferencesManager,
    private val context: Context,
    private val modelId: MutableState<String>,
    private val speed: MutableFloatState,
    private val taskDurationOverrides: MutableState<Map<String, Int>>,
    private val status: MutableState<String>,
) : (LazyGridScope) -> Unit {
    /**
     * Adds one grid item per preset, keyed by VoiceIdOf. Lazy grids require keys to be unique
     * within the list, so two presets that yield the same key would make the grid fail.
     */
    override fun invoke(grid: LazyGridScope) {
        grid.items(items = filteredVoices, key = VoiceIdOf) { preset ->
            val selected = preset.voiceId == voiceId.value
            // Blank parts are dropped before joining, e.g. gender "Female" and style "calm" give
            // "Female · calm", only a gender gives "Female", and both blank give an empty string,
            // which skips the second Text below. Both fields are used without safe calls, so they
            // must be non-null here.
            val labels = listOf(preset.gender, preset.styleDescription).filter { !it.isBlank() }.joinToString(" · ")
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 38.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) purple700.copy(alpha = 0.16f) else cardBackground)
                    .border(1.dp, if (selected) purple700 else cardBorder, RoundedCornerShape(8.dp))
                    .clickable(onClick = remember(voiceId, preset) { SelectVoiceId(preset, voiceId) })
                    .padding(start = 7.dp, top = 2.dp, end = 3.dp, bottom = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = preset.name?.takeIf { it.isNotBlank() } ?: preset.voiceId,
                        color = textPrimary,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (labels.isNotBlank()) {
                        Text(
                            text = labels,
                            color = textTertiary,
                            fontSize = 10.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // The check mark appears only on the selected row; because the column above has
                // weight 1f, it and the preview button keep fixed sizes at the row's end while the
                // text takes the remaining width.
                if (selected) {
                    Icon(Icons.Default.Check, contentDescription = "已选择", modifier = Modifier.size(17.dp), tint = accentGreen)
                }
                // Unlike the row click handler, this toggle is not remembered, so a new instance
                // is created on each recomposition of the row.
                IconButton(
                    onClick = PreviewVoiceToggle(
                        preset,
                        playingVoiceId,
                        player,
                        playingTaskId,
                        playbackPositionMs,
                        playbackDurationMs,
                        previewStatus,
                        scope,
                        previewJob,
                        prefsManager,
                        context,
                        loadingVoiceId,
                        modelId,
                        speed,
                        taskDurationOverrides,
                        status
                    ),
                    modifier = Modifier.size(32.dp),
                    // Preview buttons are disabled while any voice preview is loading
                    enabled = loadingVoiceId.value.isBlank(),
                ) {
                    // The icon is given the loading and playing holders, not their current values,
                    // and is built and invoked in a single step inside the button's content.
                    VoiceStatusIcon(
                        v = preset,
                        loadingVoiceId = loadingVoiceId,
                        playingVoiceId = playingVoiceId
                    ).invoke()
                }
            }
        }
    }
}
