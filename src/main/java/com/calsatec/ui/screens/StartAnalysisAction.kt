/*
 * Builds the handler that starts AI storyboard analysis for an episode. It first records
 * AI_ANALYSIS as the pending mode. If the episode already has shots, it only raises the
 * replace-confirmation flag; otherwise it calls startAnalysis with the shared UI state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

import com.calsatec.data.PreferencesManager
import com.calsatec.data.ProjectAssetMatch
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

/**
 * Returns a lambda rather than acting immediately, so the arguments are captured once and nothing
 * runs until the caller invokes it.
 */
private fun startAnalysisAction(
    episode: DramaEpisode,
    pendingStoryboardMode: MutableState<StoryboardGenerationMode>,
    confirmReplaceShots: MutableState<Boolean>,
    project: VideoProject,
    scope: CoroutineScope,
    isAnalyzing: MutableState<Boolean>,
    prefsManager: PreferencesManager,
    analysisMessage: MutableState<String>,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    repository: VideoProjectRepository,
    pendingMatchEpisode: MutableState<DramaEpisode>,
    pendingAssetMatches: MutableState<List<ProjectAssetMatch>>,
    selectedAssetMatchKeys: MutableState<Set<String>>,
    matchTriggeredByAnalysis: MutableState<Boolean>,
): () -> Unit = {
    pendingStoryboardMode.value = StoryboardGenerationMode.AI_ANALYSIS
    if (episode.shots.isNotEmpty()) {
        // Existing shots would be replaced, so ask for confirmation first
        confirmReplaceShots.value = true
    } else {
        // With no existing shots there is nothing to overwrite, so analysis starts at once with
        // the same AI_ANALYSIS mode that was stored as pending.
        startAnalysis(
            episode,
            project,
            scope,
            isAnalyzing,
            prefsManager,
            analysisMessage,
            onWorkspaceChanged,
            repository,
            pendingMatchEpisode,
            pendingAssetMatches,
            selectedAssetMatchKeys,
            matchTriggeredByAnalysis,
            StoryboardGenerationMode.AI_ANALYSIS,
        )
    }
}
