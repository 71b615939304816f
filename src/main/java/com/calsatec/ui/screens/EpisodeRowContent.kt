/*
 * Lays out a project's episodes as items in a horizontal lazy list: one chip per episode, then an
 * add-episode button, then a delete chip when a current episode is given. EpisodeRowContent is a
 * function over LazyListScope, and episodeItems builds one and applies it to its receiver scope.
 * Selection goes up through onEpisodeSelected. The delete chip only writes the episode into
 * deletingEpisode and leaves the deleting to whoever observes that state. Adding goes through
 * repository.createEpisode, whose callback publishes the new workspace and then selects that
 * project's last episode.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textSecondary

/**
 * Holds every input at construction, so a single invoke call adds all items to the given scope
 * without reading any other state.
 */
private class EpisodeRowContent(
    private val project: VideoProject,
    private val episode: DramaEpisode?,
    private val selectedEpisodeId: String,
    private val onEpisodeSelected: (String) -> Unit,
    private val repository: VideoProjectRepository,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val deletingEpisode: MutableState<DramaEpisode?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        val episodes = project.episodes
        // Keys each chip by episode id, so a chip keeps its identity when episodes are inserted or
        // reordered; Compose rejects duplicate keys, so two episodes with the same id would fail
        // here.
        val episodeKeyFn: ((DramaEpisode) -> Any)? = { ep -> ep.id }
        lazyRow.items(
            count = episodes.size,
            key = if (episodeKeyFn != null) { index -> episodeKeyFn(episodes[index]) } else null,
            contentType = { null }
        ) { index ->
            val ep = episodes[index]
            // A chip is highlighted only on an exact id match; if selectedEpisodeId matches no
            // episode, no chip is highlighted.
            val selected = ep.id == selectedEpisodeId
            Text(
                text = ep.title,
                color = if (selected) Color.White else textSecondary,
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                modifier = Modifier
                    .height(34.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) purple700 else cardBackground)
                    .border(1.dp, if (selected) Color.Transparent else cardBorder, RoundedCornerShape(8.dp))
                    .clickable { onEpisodeSelected(ep.id) }
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            )
        }
        // The toolbar item is added whatever the episode count, so a project with no episodes
        // still shows the add button.
        lazyRow.item {
            EpisodeToolbar(
                repository = repository,
                project = project,
                onEpisodeSelected = onEpisodeSelected,
                onWorkspaceChanged = onWorkspaceChanged
            )
        }
        // The delete chip depends on the episode parameter, not on selectedEpisodeId, so it
        // targets whatever episode the caller passed, even if that differs from the highlighted
        // chip.
        if (episode != null) {
            lazyRow.item {
                Row(
                    modifier = Modifier
                        .height(34.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(accentRed.copy(alpha = 0.12f))
                        .border(1.dp, accentRed.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                        .clickable { deletingEpisode.value = episode }
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The icon has no content description; the text beside it gives the chip its
                    // meaning.
                    Icon(Icons.Default.Delete, null, Modifier.size(15.dp), tint = accentRed)
                    Spacer(Modifier.size(4.dp))
                    Text(text = "删除当前集", color = accentRed, fontSize = 11.sp)
                }
            }
        }
    }
}

/** The episode chips, the toolbar and the delete chip of the current episode, as EpisodeRowItem lays them out. */
internal fun LazyListScope.episodeItems(
    project: VideoProject,
    episode: DramaEpisode?,
    selectedEpisodeId: String,
    onEpisodeSelected: (String) -> Unit,
    repository: VideoProjectRepository,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    deletingEpisode: MutableState<DramaEpisode?>
) = EpisodeRowContent(project, episode, selectedEpisodeId, onEpisodeSelected, repository, onWorkspaceChanged, deletingEpisode).invoke(this)

/** Adds an episode to the project and selects it; the new episode is the project's last one. */
@Composable
internal fun EpisodeToolbar(
    repository: VideoProjectRepository,
    project: VideoProject,
    onEpisodeSelected: (String) -> Unit,
    onWorkspaceChanged: (VideoWorkspace) -> Unit
) {
    // Nothing changes locally on click; all effects happen in the repository callback.
    TextButton(onClick = {
        repository.createEpisode(project.id) { workspace ->
            onWorkspaceChanged(workspace)
            // The workspace is published before selection, so the selected id already exists in
            // the updated state. The project is found by id, and its last episode is taken as the
            // new one; for example, episodes [a, b] become [a, b, c], and c is selected. If the
            // project is missing or has no episodes, nothing is selected.
            workspace.projects.firstOrNull { it.id == project.id }?.episodes?.lastOrNull()?.let { onEpisodeSelected(it.id) }
        }
    }) { Text("新增剧集", fontSize = 12.sp) }
}
