/*
 * Renders a dialog body where the user picks which aspect ratios and quality levels a model
 * supports. The caller owns both selection sets as MutableState, and chip taps replace the set,
 * which triggers recomposition. Ratios scroll horizontally, while qualities share one row's width.
 * Save hands back ordered lists built from the full option lists. Cancel and the save button's
 * enabled state are left entirely to the caller's callbacks and canSave flag.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

@Composable
internal fun ImageCapabilityManualDialogContent(
    modelName: String,
    allRatios: List<String>,
    selectedRatios: MutableState<Set<String>>,
    allQualities: List<String>,
    selectedQualities: MutableState<Set<String>>,
    onDismiss: () -> Unit,
    canSave: Boolean,
    onSave: (List<String>, List<String>) -> Unit,
) {
    Column(modifier = Modifier.padding(18.dp)) {
        Text("手动设置模型能力", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            modelName,
            modifier = Modifier.padding(top = 5.dp, bottom = 18.dp),
            color = textTertiary,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text("画面比例", modifier = Modifier.padding(bottom = 9.dp), color = textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each ratio string is its own lazy-item key, so allRatios must not contain
            // duplicates.
            items(allRatios, key = { it }) { ratio ->
                QualityChip(
                    label = ratio,
                    selected = ratio in selectedRatios.value,
                    onClick = {
                        selectedRatios.value = if (ratio in selectedRatios.value) {
                            selectedRatios.value - ratio
                        } else {
                            selectedRatios.value + ratio
                        }
                    }
                )
            }
        }
        Spacer(Modifier.height(18.dp))
        Text("清晰度", modifier = Modifier.padding(bottom = 9.dp), color = textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Unlike the ratio list, qualities sit in a non-scrolling Row, and weight(1f) splits
            // its width equally among all chips.
            allQualities.forEach { quality ->
                QualityChip(
                    label = quality,
                    selected = quality in selectedQualities.value,
                    onClick = {
                        selectedQualities.value = if (quality in selectedQualities.value) {
                            selectedQualities.value - quality
                        } else {
                            selectedQualities.value + quality
                        }
                    },
                    modifier = Modifier.weight(1f)
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 22.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Dismissing does not reset either selection set here; any rollback is up to the
            // caller.
            TextButton(onClick = onDismiss) {
                Text("取消", color = textSecondary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = {
                    onSave(
                        allRatios.filter { it in selectedRatios.value },
                        allQualities.filter { it in selectedQualities.value }
                    )
                },
                enabled = canSave,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = purple700,
                    contentColor = Color.White,
                    disabledContainerColor = Color(0xFF3C4048),
                    disabledContentColor = textTertiary
                )
            ) {
                Text("保存能力", fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}
