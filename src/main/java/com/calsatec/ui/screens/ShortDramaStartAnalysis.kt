/*
 * Confirm callback for the replace-shots prompt that forwards an episode, project, coroutine
 * scope, preferences, repository and the shared analysis and asset-match states to startAnalysis.
 * The states are MutableState objects held by reference, so what startAnalysis writes to them is
 * seen by the code that built this object.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.ProjectAssetMatch
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import kotlinx.coroutines.CoroutineScope

internal class ShortDramaStartAnalysis(
    private val confirmReplaceShots: MutableState<Boolean>,
    private val pendingStoryboardMode: MutableState<StoryboardGenerationMode>,
    private val episode: DramaEpisode,
    private val project: VideoProject,
    private val scope: CoroutineScope,
    private val isAnalyzing: MutableState<Boolean>,
    private val prefsManager: PreferencesManager,
    private val analysisMessage: MutableState<String>,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val pendingMatchEpisode: MutableState<DramaEpisode?>,
    private val pendingAssetMatches: MutableState<List<ProjectAssetMatch>>,
    private val selectedAssetMatchKeys: MutableState<Set<String>>,
    private val matchTriggeredByAnalysis: MutableState<Boolean>
) : () -> Unit {
    // Closes the replace-shots confirmation and runs the analysis with the pending storyboard mode.
    override fun invoke() {
        // The confirmation flag is cleared first, before the analysis is started.
        setConfirmReplaceShots(confirmReplaceShots, false)
        // The storyboard mode is read here at invoke time, not at construction, so startAnalysis
        // gets whatever mode is pending when the user confirms; every other argument is passed
        // through as held.
        startAnalysis(episode, project, scope, isAnalyzing, prefsManager, analysisMessage, onWorkspaceChanged, repository, pendingMatchEpisode, pendingAssetMatches, selectedAssetMatchKeys, matchTriggeredByAnalysis, getPendingStoryboardMode(pendingStoryboardMode))
    }
}
