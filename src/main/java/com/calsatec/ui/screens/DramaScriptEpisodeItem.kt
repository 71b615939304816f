/*
 * Renders a lazy-list card for the episode's current structured script, topped by a header row
 * whose button flips the caller-owned showVersions flag. The button is enabled only when the
 * episode has at least one script version. The body shows the structured script, or a dimmer
 * placeholder hint when that script is blank. Nothing is stored here: the episode and the flag
 * both come from the caller, so each change to either recomposes the card.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.model.DramaEpisode
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

// Card showing the episode's current structured script version.
@Composable
internal fun LazyItemScope.DramaScriptEpisodeItem(
    episode: DramaEpisode,
    showVersions: MutableState<Boolean>
) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = CardDefaults.cardColors(containerColor = cardBackground),
                    border = BorderStroke(1.dp, cardBorder)
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The title's weight(1f) takes all leftover width, which pushes the
                        // version button to the row's right end.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "当前结构化版本",
                                color = textPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f)
                            )
                            // With zero versions the button is disabled, so the flag cannot be
                            // toggled. Each click inverts the shared MutableState, and every
                            // composable reading it recomposes.
                            TextButton(
                                enabled = episode.scriptVersions.isNotEmpty(),
                                onClick = { showVersions.value = !showVersions.value }
                            ) {
                                // The label shows the version count, for example "版本 3" for three
                                // versions. It still shows 0 when the list is empty, though the
                                // button is then disabled.
                                Text("版本 ${episode.scriptVersions.size}")
                            }
                        }
                        // ifBlank treats a whitespace-only script as blank, so the hint is shown.
                        // The color check below uses the same isBlank test, so placeholder text
                        // always gets the tertiary color. A long script is cut after 12 lines with
                        // an ellipsis.
                        Text(
                            text = episode.structuredScript.ifBlank {
                                "尚未应用分析结果。完成分析后先检查差异，再确认生成新的结构化版本。"
                            },
                            color = if (episode.structuredScript.isBlank()) textTertiary else textSecondary,
                            fontSize = 11.sp,
                            maxLines = 12,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
}
