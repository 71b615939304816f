/*
 * Renders one analysis-draft row of a lazy list. It looks up the element at index in the shared
 * items list, treats it as a DramaAnalysisDraft and wraps DramaAnalysisDraftCardContent in a
 * bordered card. The episode, repository, project, callback and the three MutableState holders are
 * passed through unchanged, so the inner content writes into the same state the caller reads.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaAnalysisDraft
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder

// Card for the analysis draft at the given index.
@Composable
fun LazyItemScope.DramaScriptItemContent(
    items: List<Any?>,
    index: Int,
    episode: DramaEpisode,
    analysisPreview: MutableState<DramaScriptAnalysisPreview?>,
    repository: VideoProjectRepository,
    project: VideoProject,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    analysisMessage: MutableState<String>,
    deletingAnalysisDraft: MutableState<DramaAnalysisDraft?>
) {
    // The cast is unchecked until runtime. A non-draft element at this index throws
    // ClassCastException, and an out-of-range index throws IndexOutOfBoundsException, so only
    // draft indices may be routed here.
    val draft = items[index] as DramaAnalysisDraft
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(9.dp),
                    colors = CardDefaults.cardColors(containerColor = cardBackground),
                    border = BorderStroke(1.dp, cardBorder)
                ) {
                    // The state holders are passed by reference, not copied, so updates made
                    // inside the draft content become visible to the caller.
                    DramaAnalysisDraftCardContent(
                        draft = draft,
                        episode = episode,
                        analysisPreview = analysisPreview,
                        repository = repository,
                        project = project,
                        onWorkspaceChanged = onWorkspaceChanged,
                        analysisMessage = analysisMessage,
                        deletingAnalysisDraft = deletingAnalysisDraft
                    )
                }
}
