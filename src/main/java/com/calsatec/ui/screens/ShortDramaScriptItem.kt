/*
 * Adds one lazy-list item for editing an episode's script and generating a storyboard from it.
 * Text edits go through ShortDramaScriptChange. The first button runs ShortDramaAnalyzeAction, and
 * the second calls startAnalysis directly in ORIGINAL_SCRIPT mode. Both buttons share the
 * MutableState holders passed in, so analysis progress, the status message and pending asset-match
 * state live in objects the caller owns. A status line under the buttons shows analysisMessage
 * whenever it is non-blank.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.data.PreferencesManager
import com.calsatec.data.ProjectAssetMatch
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.darkBackground3
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState parameters go straight into the actions, so any value written there is seen by
 * the caller and by this item on its next recomposition.
 */
internal fun LazyListScope.scriptItem(
    episode: DramaEpisode,
    project: VideoProject,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    repository: VideoProjectRepository,
    isAnalyzing: MutableState<Boolean>,
    pendingStoryboardMode: MutableState<StoryboardGenerationMode>,
    confirmReplaceShots: MutableState<Boolean>,
    scope: CoroutineScope,
    prefsManager: PreferencesManager,
    analysisMessage: MutableState<String>,
    pendingMatchEpisode: MutableState<DramaEpisode?>,
    pendingAssetMatches: MutableState<List<ProjectAssetMatch>>,
    selectedAssetMatchKeys: MutableState<Set<String>>,
    matchTriggeredByAnalysis: MutableState<Boolean>,
) {

    item {
        Text("单集剧本", color = textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(7.dp))
        // The field is controlled by episode.script. Typed text appears only once a later
        // recomposition passes in an episode that carries the new script.
        OutlinedTextField(
            value = episode.script,
            onValueChange = ShortDramaScriptChange(
                episode = episode,
                project = project,
                onWorkspaceChanged = onWorkspaceChanged,
                repository = repository
            ),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 140.dp),
            placeholder = { Text("先粘贴或改写本集剧本", color = textTertiary, fontSize = 12.sp) },
            shape = RoundedCornerShape(12.dp),
            colors = videoFieldColors()
        )
        Spacer(Modifier.height(8.dp))
        // Disabled while the script is blank or isAnalyzing is true, so this run cannot be started
        // again while one is marked as running. The label is drawn from isAnalyzing.value.
        Button(
            onClick = ShortDramaAnalyzeAction(
                episode = episode,
                project = project,
                onWorkspaceChanged = onWorkspaceChanged,
                repository = repository,
                isAnalyzing = isAnalyzing,
                pendingStoryboardMode = pendingStoryboardMode,
                confirmReplaceShots = confirmReplaceShots,
                scope = scope,
                prefsManager = prefsManager,
                analysisMessage = analysisMessage,
                pendingMatchEpisode = pendingMatchEpisode,
                pendingAssetMatches = pendingAssetMatches,
                selectedAssetMatchKeys = selectedAssetMatchKeys,
                matchTriggeredByAnalysis = matchTriggeredByAnalysis
            ),
            enabled = episode.script.isNotBlank() && !isAnalyzing.value,
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = purple700)
        ) { ShortDramaAnalyzeLabel(isAnalyzing = isAnalyzing.value) }
        Spacer(Modifier.height(7.dp))
        // Both buttons use the same enabled rule, so neither can start while the other's run holds
        // isAnalyzing.
        Button(
            onClick = {
                pendingStoryboardMode.value = StoryboardGenerationMode.ORIGINAL_SCRIPT
                // Existing shots must be confirmed before they are replaced
                if (episode.shots.isNotEmpty()) {
                    // With existing shots, this path only raises the confirmation flag, and no
                    // analysis starts here. pendingStoryboardMode was set just above, so the
                    // requested mode is already stored when the flag turns true.
                    confirmReplaceShots.value = true
                } else {
                    // With an empty shot list there is nothing to replace, so analysis starts at
                    // once in ORIGINAL_SCRIPT mode. It shares the same match and message holders
                    // as the first button.
                    startAnalysis(
                        episode = episode,
                        project = project,
                        scope = scope,
                        isAnalyzing = isAnalyzing,
                        prefsManager = prefsManager,
                        analysisMessage = analysisMessage,
                        onWorkspaceChanged = onWorkspaceChanged,
                        repository = repository,
                        pendingMatchEpisode = pendingMatchEpisode,
                        pendingAssetMatches = pendingAssetMatches,
                        selectedAssetMatchKeys = selectedAssetMatchKeys,
                        matchTriggeredByAnalysis = matchTriggeredByAnalysis,
                        mode = StoryboardGenerationMode.ORIGINAL_SCRIPT
                    )
                }
            },
            enabled = episode.script.isNotBlank() && !isAnalyzing.value,
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .border(1.dp, accentGreen.copy(alpha = 0.65f), RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = darkBackground3)
        ) {
            // contentDescription is null, so accessibility services skip the icon and read only
            // the text beside it.
            Icon(Icons.Filled.Lock, contentDescription = null, tint = accentGreen, modifier = Modifier.size(15.dp))
            Spacer(Modifier.width(6.dp))
            Text("原文分镜", color = accentGreen, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        }
        // A blank message is not shown. A message starting with "已生成" is drawn in accentGreen, and
        // any other non-blank message in textTertiary. For example, a message that begins with
        // that prefix turns green, and the same text without the prefix stays grey.
        if (analysisMessage.value.isNotBlank()) {
            Text(
                analysisMessage.value,
                color = if (analysisMessage.value.startsWith("已生成")) accentGreen else textTertiary,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 6.dp)
            )
        }
    }
}
