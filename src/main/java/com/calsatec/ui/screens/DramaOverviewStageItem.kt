/*
 * Shows the drama workspace's current stage as a clickable card. It picks the active stage from
 * the progress list, looks up that stage's label and description, and renders its status, a
 * progress bar and asset and shot counts. Tapping the card passes the active stage id to
 * onOpenStage. The object is called as a composable inside a lazy list item, and the itemScope
 * argument is not read.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.surfaceColor

/**
 * Holds one snapshot of per-stage progress and the callback that opens a stage by id. The order of
 * stageProgress decides which incomplete stage is active, because the first match wins, and the
 * active stage is worked out again on every composition.
 */
internal class DramaOverviewStageItem(
    private val stageProgress: List<DramaStageProgress>,
    private val onOpenStage: (String) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // First stage that is not complete yet; the output stage once everything is done.
        val activeStageId: String =
            stageProgress.firstOrNull { progress -> !progress.complete }?.stageId ?: "output"
        // first throws when no stage has the id, so every stageId in stageProgress, and also
        // "output", must exist in dramaWorkspaceStages.
        val activeStage: DramaWorkspaceStage =
            dramaWorkspaceStages.first { stage -> stage.id == activeStageId }
        // Null when no progress entry has the active id, for example when all stages are complete
        // and the list holds no "output" entry; the counts below then read 0/0.
        val activeProgress: DramaStageProgress? =
            stageProgress.firstOrNull { progress -> progress.stageId == activeStageId }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = (remember(onOpenStage, activeStageId) {
                        {
                            onOpenStage(activeStageId)
                        }
                    })
                ),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(
                containerColor = surfaceColor(Color(4280624939L))
            ),
            border = BorderStroke(1.dp, Purple700.copy(alpha = 0.55f))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight with fill takes the width left after the status label, so a long
                    // label and description is cut with an ellipsis instead of pushing the status
                    // out of the row.
                    Text(
                        text = (activeStage.label + "：" + activeStage.description),
                        modifier = Modifier.weight(1f, true),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = (DramaWorkspaceTocTab.stageStatusLabel(
                            activeProgress
                        )),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The ratio is passed as a lambda, so it is read when the indicator draws rather
                // than fixed at this point.
                LinearProgressIndicator(
                    progress = { DramaWorkspaceTocTab.stageRatio(activeProgress) },
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = surfaceColor(Color(4280098068L))
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Three fixed captions: the first always shows the same prepared label, and
                    // the others show a count over the total; for example, assets 3 with total 5
                    // gives "素材 3/5", and missing progress shows 0/0.
                    listOf(
                        "前置工作" to DramaWorkspaceStatus.LABEL_PREPARED,
                        "素材" to "${activeProgress?.assets ?: 0}/${activeProgress?.total ?: 0}",
                        "镜头" to "${activeProgress?.shots ?: 0}/${activeProgress?.total ?: 0}"
                    ).forEach { label: Pair<String, String> ->
                        Text(
                            text = (label.first.toString() + " " + label.second),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}
