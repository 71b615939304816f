package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.calsatec.model.VideoReferenceAsset
import com.calsatec.ui.theme.AccentRed
import com.calsatec.ui.theme.CardBorder
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.TextSecondary
import com.calsatec.ui.theme.TextTertiary
import com.calsatec.ui.theme.surfaceColor
import java.io.File

// Labelled upload slot for a reference asset: an add prompt when empty, or an
// image preview with rename and clear controls once an asset is set.

@Composable
private fun FrameUploadSlot(
    label: String,
    asset: VideoReferenceAsset?,
    modifier: Modifier,
    onAdd: () -> Unit,
    onPreview: () -> Unit,
    onRename: (VideoReferenceAsset) -> Unit,
    onClear: () -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = TextSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(surfaceColor(Color(0xFF1B1C1F)))
                .border(1.dp, if (asset == null) CardBorder else Purple700.copy(alpha = 0.72f), RoundedCornerShape(7.dp))
                .clickable {
                    // The whole slot is tappable, and the same tap adds when empty but previews
                    // once set. The clear and rename buttons below have their own clickable, so
                    // Compose routes taps on them to those handlers and not to this one.
                    if (asset == null) onAdd() else onPreview()
                },
        ) {
            // A null asset means nothing is uploaded yet.
            if (asset == null) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Icons.Filled.Add, contentDescription = "上传" + label, modifier = Modifier.size(19.dp), tint = Purple700)
                    Text("上传" + label, color = TextTertiary, fontSize = 9.sp)
                }
            } else {
                // Loads straight from the local file path. Crop fills the fixed 52dp height and
                // trims any overflow instead of letterboxing.
                AsyncImage(
                    model = File(asset.localPath),
                    contentDescription = asset.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // The image covers the whole box, so the label is repeated as an overlay. The
                // translucent black backing keeps the white text readable on any picture.
                Text(
                    label,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .background(Color.Black.copy(alpha = 0.62f), RoundedCornerShape(topEnd = 5.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Drawn after the image so it stays on top. Only the bottom-start corner is
                // rounded because the slot's 7dp clip already shapes the outer corner.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(17.dp)
                        .clip(RoundedCornerShape(bottomStart = 4.dp))
                        .background(Color.Black.copy(alpha = 0.62f))
                        .clickable { onClear() },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Close, contentDescription = "删除" + label, modifier = Modifier.size(10.dp), tint = AccentRed) }
                // Passes the current asset so the rename handler gets the name and path it is
                // editing. Clearing needs no argument.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(17.dp)
                        .clip(RoundedCornerShape(topStart = 4.dp))
                        .background(Color.Black.copy(alpha = 0.62f))
                        .clickable { onRename(asset) },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Edit, contentDescription = "编辑" + label + "名称", modifier = Modifier.size(10.dp), tint = Color.White) }
            }
        }
    }
}
