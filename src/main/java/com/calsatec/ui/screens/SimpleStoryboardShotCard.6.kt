package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoReferenceAsset
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary
import java.io.File

// Lists the project's library images in a scrollable row and lets the user
// select some before confirming.
@Composable
private fun ReferenceLibraryPickerDialog(
    project: VideoProject,
    selectedIds: Set<String>,
    onDismiss: () -> Unit,
    onSelected: (List<String>) -> Unit
) {
    val assets: List<VideoReferenceAsset> = projectLibraryReferenceAssets(project)
    // This is a working copy seeded from selectedIds only on first composition. Later changes to
    // selectedIds are ignored while the dialog stays open, and dismissing drops any edits.
    var chosenAssetIds by remember { mutableStateOf(selectedIds) }
    // Confirming passes the chosen IDs to onSelected but does not call onDismiss, so the caller
    // must close the dialog itself. The asset list is re-read on every recomposition.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onSelected(chosenAssetIds.toList()) },
                colors = ButtonDefaults.buttonColors(containerColor = purple700)
            ) {
                Text("确定")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = {
            Text("从素材库选择")
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().horizontalScroll(
                    state = rememberScrollState()
                ),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // When the list is empty, the message is shown and the Row below still renders
                // with no children.
                if (assets.isEmpty()) {
                    Text(
                        text = "\u7d20\u6750\u5e93\u6682\u65e0\u56fe\u7247",
                        color = textTertiary
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    assets.forEach { asset ->
                        val isSelected = chosenAssetIds.contains(asset.id)
                        // A 92dp tile fits the 78dp image plus 6dp padding on each side (12) plus
                        // the 1dp border on each side (2): 78 + 12 + 2 = 92.
                        Column(
                            modifier = Modifier.width(92.dp).clip(
                                RoundedCornerShape(8.dp)
                            ).background(
                                if (isSelected) purple700.copy(alpha = 0.15f) else cardBackground
                            ).border(
                                1.dp,
                                if (isSelected) purple700 else cardBorder,
                                RoundedCornerShape(8.dp)
                            ).clickable {
                                // Toggle this asset in the current selection
                                chosenAssetIds = if (isSelected) {
                                    // Set minus and plus return new sets. Assigning a new set is
                                    // what triggers recomposition; changing the set in place would
                                    // not.
                                    chosenAssetIds - asset.id
                                } else {
                                    // Newly picked IDs go after the existing ones, so the
                                    // confirmed list keeps the order in which they were picked.
                                    chosenAssetIds + asset.id
                                }
                            }.padding(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // No placeholder or error image is set, so an unreadable file leaves
                            // the 78dp area blank.
                            AsyncImage(
                                model = File(asset.localPath),
                                contentDescription = asset.name,
                                modifier = Modifier.size(78.dp).clip(
                                    RoundedCornerShape(6.dp)
                                ),
                                contentScale = ContentScale.Crop
                            )
                            // Keeping names to one ellipsized line keeps every tile the same
                            // height.
                            Text(
                                text = asset.name,
                                color = textSecondary,
                                fontSize = 9.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        },
        containerColor = darkBackground2
    )
}
