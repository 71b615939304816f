/*
 * Draws the drama script stage's two analysis buttons side by side inside a lazy list item. The
 * row reads the shared script text and analyzing flag on every recomposition, so both buttons
 * enable and disable together as those states change. The left button only raises the caller's
 * prompt-picker flag. The right one calls startAnalysis directly in original-script mode and hands
 * over every state holder, so results and messages come back through the caller's state.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calsatec.data.PreferencesManager
import com.calsatec.model.DramaAnalysisPromptTemplate
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.ui.theme.purple700
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: the caller owns every field, and the surrounding screen observes
 * whatever is written through these MutableState holders.
 */
internal class DramaScriptStageActionRow(
    private val showPromptPicker: MutableState<Boolean>,
    private val scriptText: MutableState<String>,
    private val isAnalyzing: MutableState<Boolean>,
    private val episode: DramaEpisode,
    private val scope: CoroutineScope,
    private val prefsManager: PreferencesManager,
    private val project: VideoProject,
    private val analysisMessage: MutableState<String>,
    private val analysisPreview: MutableState<DramaScriptAnalysisPreview?>,
    private val promptTemplates: MutableState<List<DramaAnalysisPromptTemplate>>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
            // Each button takes weight(1f), so the two buttons split the width left after the 8.dp
            // gap equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both actions need a non-blank script and no analysis in progress
                val canAnalyze = scriptText.value.isBlank().not() && isAnalyzing.value.not()
                // The click lambda is remembered for each state object, so recompositions reuse
                // it. It only sets the flag to true; closing the picker is left to whatever reads
                // that flag.
                Button(
                    onClick = remember(showPromptPicker) { { showPromptPicker.value = true } },
                    modifier = Modifier.weight(1f).height(46.dp),
                    enabled = canAnalyze,
                    colors = ButtonDefaults.buttonColors(containerColor = purple700),
                    content = AnalyzeScriptButtonLabel.Content
                )
                // Skips the picker. This lambda is rebuilt on each recomposition and passes the
                // current episode, scope and state holders with ORIGINAL_SCRIPT mode.
                Button(
                    onClick = {
                        startAnalysis(
                            episode = episode,
                            scope = scope,
                            scriptText = scriptText,
                            isAnalyzing = isAnalyzing,
                            prefsManager = prefsManager,
                            project = project,
                            analysisMessage = analysisMessage,
                            analysisPreview = analysisPreview,
                            promptTemplates = promptTemplates,
                            analysisMode = DramaScriptAnalysisMode.ORIGINAL_SCRIPT
                        )
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(46.dp),
                    enabled = canAnalyze,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF155E75)),
                    content = OriginalScriptSplitButtonLabel.Content
                )
            }
    }
}
