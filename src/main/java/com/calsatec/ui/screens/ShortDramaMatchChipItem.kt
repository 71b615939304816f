/*
 * Adds one lazy-list item with a chip that checks the project has characters or assets, then runs
 * ProjectAssetMatcher over the episode's shots. Non-empty results go to the caller's setters.
 * Empty cases only show a short toast.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyListScope

import com.calsatec.data.ProjectAssetMatch
import com.calsatec.data.ProjectAssetMatcher
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject

import java.util.LinkedHashSet

internal fun LazyListScope.matchChipItem(
    episode: DramaEpisode,
    project: VideoProject,
    setPendingMatchEpisode: (DramaEpisode?) -> Unit,
    setPendingAssetMatches: (List<ProjectAssetMatch>) -> Unit,
    setSelectedAssetMatchKeys: (Set<String>) -> Unit,
    setMatchTriggeredByAnalysis: (Boolean) -> Unit,
    context: Context,
) {

    item {
        VideoChoiceChip(
            label = "匹配项目素材",
            selected = false,
            onClick = {
                val hasProjectAssets = project.characters.orEmpty().isNotEmpty() || project.projectAssets.orEmpty().isNotEmpty()
                if (!hasProjectAssets) {
                    // orEmpty treats null lists as empty, so a project with neither characters nor
                    // assets stops here before any matching runs.
                    Toast.makeText(context, "请先在项目素材库添加人物或素材", Toast.LENGTH_SHORT).show()
                    return@VideoChoiceChip
                }
                val matches = ProjectAssetMatcher.findMatches(
                    shots = episode.shots,
                    characters = project.characters.orEmpty(),
                    projectAssets = project.projectAssets.orEmpty(),
                    episodeId = episode.id
                )
                if (matches.isEmpty()) {
                    Toast.makeText(context, "当前分镜未发现可匹配的素材名称或别名", Toast.LENGTH_SHORT).show()
                } else {
                    setPendingMatchEpisode(episode)
                    setPendingAssetMatches(matches)
                    // Every match starts selected. LinkedHashSet keeps keys in match order and
                    // collapses duplicate keys into one entry.
                    setSelectedAssetMatchKeys(matches.mapTo(LinkedHashSet()) { it.key })
                    // Marks this match as started from the chip, not by analysis.
                    setMatchTriggeredByAnalysis(false)
                }
            }
        )
    }
}
