package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import com.calsatec.ui.theme.AccentGreen
import com.calsatec.ui.theme.CardBackground
import com.calsatec.ui.theme.CardBorder
import com.calsatec.ui.theme.DarkBackground2
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.TextPrimary
import com.calsatec.ui.theme.TextTertiary
import java.io.File

// Lets the user pick one image from the project's library as a frame reference.
@Composable
private fun FrameReferenceLibraryPickerDialog(
    project: VideoProject,
    currentAssetId: String?,
    onDismiss: () -> Unit,
    onSelected: (VideoReferenceAsset) -> Unit
) {
    // Not remembered, so the list is rebuilt from project on every recomposition.
    val assets = projectLibraryReferenceAssets(project)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("从素材库选择", color = TextPrimary, fontSize = 14.sp)
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 430.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // With no assets only this notice shows, and the dialog can still be closed.
                if (assets.isEmpty()) {
                    Text("素材库暂无图片", color = TextTertiary, fontSize = 11.sp)
                }
                assets.forEach { asset ->
                    val selected = asset.id == currentAssetId
                    // Selection is plain id equality with currentAssetId, so the highlight and
                    // check mark follow the caller's value rather than the last tap here.
                    val borderColor = if (selected) Purple700 else CardBorder
                    // Clip comes before background and border so both follow the rounded corners.
                    // Clickable comes before padding so the whole row, padding included, takes the
                    // tap.
                    val rowModifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (selected) Purple700.copy(alpha = 0.16f) else CardBackground)
                        .border(1.dp, borderColor, RoundedCornerShape(8.dp))
                        .clickable { onSelected(asset) }
                        .padding(6.dp)
                    Row(
                        modifier = rowModifier,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Loads from the asset's local file path, cropped to fill the 48dp square.
                        AsyncImage(
                            model = File(asset.localPath),
                            contentDescription = asset.name,
                            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // weight(1f) gives the name whatever width is left, so a long name is cut
                        // with an ellipsis instead of pushing the check icon out of the row.
                        Text(
                            asset.name,
                            color = TextPrimary,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        if (selected) {
                            Icon(Icons.Filled.Done, contentDescription = null, tint = AccentGreen, modifier = Modifier.size(17.dp))
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("完成") }
        },
        containerColor = DarkBackground2
    )
}
