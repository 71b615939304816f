/*
 * Composable row, called with a LazyItemScope, that shows four counts side by side. The first
 * three are the sizes of the project's characters, projectAssets and referenceAssets lists. The
 * fourth is the number of issue strings passed in. Each metric gets weight 1f, so the four share
 * the row width equally, with 8 dp gaps between them.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.model.VideoProject
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.accentRed

internal class MetricsRow(
    private val project: VideoProject,
    private val issues: List<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            DramaAssetMetric("人物", project.characters.size, Modifier.weight(1f))
            DramaAssetMetric("素材", project.projectAssets.size, Modifier.weight(1f))
            DramaAssetMetric("参考图", project.referenceAssets.size, Modifier.weight(1f))
            // The tint depends only on whether the issues list is empty. For example, zero issues
            // shows 0 in accentGreen, while three issues show 3 in accentRed.
            DramaAssetMetric(
                label = "待完善",
                value = issues.size,
                modifier = Modifier.weight(1f),
                tint = if (issues.isEmpty()) accentGreen else accentRed,
            )
        }
    }
}
