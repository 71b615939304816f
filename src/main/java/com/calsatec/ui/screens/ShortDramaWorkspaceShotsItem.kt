/*
 * Draws one lazy-list entry for an episode's storyboard shots: a title and counts taken from
 * episode.shots, then a horizontal row of five section composables. The constructor holds every
 * input, and the instance is then called from a LazyItemScope. The four asset-match state holders
 * and the context go only to ShortDramaWorkspaceSection1. The workspace-change callback and the
 * repository go to sections 2 through 5. This class only passes that state and those callbacks
 * along; it never reads them itself.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.ProjectAssetMatch
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textTertiary

// Shot list header with counts, followed by the horizontal row of episode actions.
private class ShortDramaWorkspaceShotsItem(
    private val episode: DramaEpisode,
    private val project: VideoProject,
    private val context: Context,
    private val pendingMatchEpisode: MutableState<DramaEpisode?>,
    private val pendingAssetMatches: MutableState<List<ProjectAssetMatch>>,
    private val selectedAssetMatchKeys: MutableState<Set<String>>,
    private val matchTriggeredByAnalysis: MutableState<Boolean>,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
) {
      /**
       * Composable operator, so an instance can be called like a function inside a lazy item
       * block; the item parameter is not read.
       */
      @Composable
     operator fun invoke(item: LazyItemScope) {
        // Counts are worked out again on each recomposition from the current shots list; an empty
        // list shows 0 for all three numbers below.
        val selectedShots = episode.shots.count { it.selected }
        // Only the exact status string "completed" counts; any other value is left out.
        val completedShots = episode.shots.count { it.status == "completed" }

        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text column take all the row width that is left.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "分镜列表",
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Example: 5 shots, 2 with status "completed" and 3 selected, show as 共 5 个 · 已完成
                // 2 · 已选 3.
                Text(
                    "共 ${episode.shots.size} 个 · 已完成 $completedShots · 已选 $selectedShots",
                    color = textTertiary,
                    fontSize = 11.sp,
                )
            }
        }

        // Puts 8 dp between the header and the action row.
        Spacer(Modifier.height(8.dp))

        // Nested LazyRow of five fixed items spaced 7 dp apart; it scrolls sideways when they are
        // wider than the screen.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            item {
                // Section 1 gets the MutableState holders themselves rather than their values, so
                // any change it makes is seen by whoever owns that state.
                ShortDramaWorkspaceSection1(
                    project = project,
                    context = context,
                    episode = episode,
                    pendingMatchEpisode = pendingMatchEpisode,
                    pendingAssetMatches = pendingAssetMatches,
                    selectedAssetMatchKeys = selectedAssetMatchKeys,
                    matchTriggeredByAnalysis = matchTriggeredByAnalysis,
                )
            }
            item {
                // Sections 2 to 5 take the same four arguments in the same order: episode,
                // project, change callback, repository.
                ShortDramaWorkspaceSection2(episode, project, onWorkspaceChanged, repository)
            }

            item {
                ShortDramaWorkspaceSection3(episode, project, onWorkspaceChanged, repository)
            }

            item {
                ShortDramaWorkspaceSection4(episode, project, onWorkspaceChanged, repository)
            }

            item {
                ShortDramaWorkspaceSection5(episode, project, onWorkspaceChanged, repository)
            }
        }
    }
}
