package com.calsatec.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.model.VideoProject
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.textTertiary

// Dialog listing the character, asset and reference names that can be mentioned,
// filtered by the allowed and excluded reference ids.

@Composable
private fun MentionPickerDialog(
    project: VideoProject,
    allowedReferenceIds: Set<String> = emptySet(),
    excludedReferenceIds: Set<String> = emptySet(),
    referenceNames: Map<String, String> = emptyMap(),
    extraNames: List<String> = emptyList(),
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit
) {
    // With the default empty allowed set, no character, asset or reference asset qualifies, so
    // only extraNames can appear. Characters and project assets are not checked against
    // excludedReferenceIds.
    val characterNames = project.characters
        .filter { it.referenceAssetIds.any(allowedReferenceIds::contains) }
        .map { it.name }
    val assetNames = project.projectAssets
        .filter { it.referenceAssetIds.any(allowedReferenceIds::contains) }
        .map { it.name }
    val referenceAssetNames = project.referenceAssets
        .filter { it.id in allowedReferenceIds && it.id !in excludedReferenceIds }
        .map { referenceNames[it.id]?.takeIf(String::isNotBlank) ?: it.name }
    // extraNames come first, and distinct() keeps the first copy. For example, extra ["A"] and
    // characters ["A", "B"] give ["A", "B"].
    val allNames = (extraNames + characterNames + assetNames + referenceAssetNames)
        .filter { it.isNotBlank() }
        .distinct()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("选择引用") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                if (allNames.isEmpty()) {
                    Text("当前项目没有可引用的角色或素材", color = textTertiary)
                }
                // Only the label shows "@"; onSelected receives the bare name. Picking a name does
                // not dismiss the dialog here.
                allNames.forEach { name ->
                    Text(
                        "@$name",
                        color = accentGreen,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelected(name) }
                            .padding(8.dp)
                    )
                }
            }
        },
        containerColor = darkBackground2
    )
}
