/*
 * Two dialogs for adding reference images. The first is a source chooser that forwards the tap to
 * one of two or three callbacks. The second is a picker over generated-image history that lists
 * only entries whose local file exists. The picker keeps the chosen ids in a remembered set and
 * updates that set on each row tap according to multiSelect. On confirm it passes the matching
 * images to onSelected in list order. The choice and confirm callbacks never call onDismiss
 * themselves, so closing the dialog after a pick is left to the caller.
 */
package com.calsatec.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.calsatec.model.GeneratedImage
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary
import java.io.File

/**
 * The only button sits in the confirm slot and runs onDismiss, so the dialog has no dismissButton.
 * Callers may override the title and the phone description.
 */
@Composable
fun ImageSourceChoiceDialog(
    onDismiss: () -> Unit,
    onPhone: () -> Unit,
    onGeneratedHistory: () -> Unit,
    title: String = "添加参考图片",
    phoneDescription: String = "支持一次选择多张图片",
    onAssetLibrary: (() -> Unit)? = null
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text(title, color = textPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ImageSourceChoice(
                    label = "从手机选择",
                    description = phoneDescription,
                    icon = Icons.Default.Add,
                    onClick = onPhone
                )
                // Passing null for onAssetLibrary hides this row and leaves two choices, phone
                // first and history last.
                if (onAssetLibrary != null) {
                    ImageSourceChoice(
                        label = "从素材库选择",
                        description = "使用素材库中已保存的参考图、视频或文件",
                        icon = Icons.Default.Star,
                        onClick = onAssetLibrary
                    )
                }
                ImageSourceChoice(
                    label = "从图片生成历史选择",
                    description = "直接复用生图界面已经生成的本地图片",
                    icon = Icons.Default.List,
                    onClick = onGeneratedHistory
                )
            }
        },
        containerColor = darkBackground2
    )
}

/**
 * Clip comes before background and border so the fill gets rounded corners. Clickable comes before
 * padding so the whole padded card responds to taps, not just its content.
 */
@Composable
private fun ImageSourceChoice(
    label: String,
    description: String,
    icon: ImageVector,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .background(cardBackground)
            .border(1.dp, cardBorder, RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .padding(11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the label text beside it carries the
        // meaning.
        Icon(icon, null, modifier = Modifier.size(24.dp), tint = purple700)
        Spacer(Modifier.size(9.dp))
        // weight(1f) gives the text column the width left after the icon and spacer, so a long
        // description ellipsizes on one line instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(label, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(description, color = textTertiary, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
fun GeneratedImageHistoryPickerDialog(
    images: List<GeneratedImage>,
    multiSelect: Boolean,
    onDismiss: () -> Unit,
    onSelected: (List<GeneratedImage>) -> Unit
) {
    // Only images saved on the device, one per file path
    val availableImages = remember(images) {
        // The !! is covered by the isNullOrBlank check earlier in the same condition. Because of
        // the remember key, the disk check with File.isFile reruns only when images changes.
        // distinctBy keeps the first entry for each path.
        images.filter { image -> !image.localPath.isNullOrBlank() && File(image.localPath!!).isFile }
            .distinctBy { image -> image.localPath }
    }
    // The set holds image ids, not paths, and has no remember key, so it survives changes to
    // images. Confirm filters availableImages by it, so an id whose image has since disappeared is
    // silently dropped.
    var selected by remember { mutableStateOf(setOf<String>()) }
    // The confirm button stays disabled while the set is empty, and its label shows the set size.
    // For example, with three rows picked the label shows 3.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onSelected(availableImages.filter { image -> image.id in selected }) },
                enabled = selected.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = purple700, contentColor = Color.White)
            ) { Text("添加所选${selected.size}张", color = Color.White) }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text("从图片生成历史选择", color = textPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.fillMaxWidth().height(470.dp)) {
                // The empty-state box takes the same weighted space as the list, so the footer
                // note stays at the bottom of the fixed 470dp column.
                if (availableImages.isEmpty()) {
                    Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                        Text("暂无可复用的本地生成图片", color = textTertiary, fontSize = 11.sp)
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentPadding = PaddingValues(vertical = 2.dp),
                        verticalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        // Rows are keyed by image id, so the picked state stays attached to the
                        // right image when the list is re-filtered.
                        items(availableImages, key = { image -> image.id }) { image ->
                            val picked = image.id in selected
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (picked) purple700.copy(alpha = 0.15f) else cardBackground)
                                    .border(1.dp, if (picked) purple700 else cardBorder, RoundedCornerShape(8.dp))
                                    .clickable {
                                        // In single-select mode any tap replaces the set: with A
                                        // picked, tapping B gives {B}, and tapping B again still
                                        // gives {B}, so the selection cannot be emptied. In
                                        // multi-select mode a tap toggles: {A} with A tapped gives
                                        // {}, and with B tapped gives {A, B}.
                                        selected = when {
                                            !multiSelect -> setOf(image.id)
                                            picked -> selected - image.id
                                            else -> selected + image.id
                                        }
                                    }
                                    .padding(7.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The !! holds because availableImages contains only entries with
                                // a non-blank path. Coil loads the thumbnail from the File, and
                                // Crop fills the 64dp square without letterboxing.
                                AsyncImage(
                                    model = File(image.localPath!!),
                                    contentDescription = image.prompt,
                                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(6.dp)),
                                    contentScale = ContentScale.Crop
                                )
                                Spacer(Modifier.size(8.dp))
                                Column(Modifier.weight(1f)) {
                                    // The title falls back in order: displayModelName if
                                    // non-blank, then modelName if non-blank, then the generic
                                    // label. For example, displayModelName "" with modelName null
                                    // shows the generic label.
                                    Text(
                                        (image.displayModelName ?: "").ifBlank { image.modelName ?: "" }.ifBlank { "生成图片" },
                                        color = textPrimary,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    // A blank prompt shows the placeholder. Up to two lines are
                                    // shown before ellipsizing, and the same prompt serves as the
                                    // thumbnail's content description.
                                    Text(
                                        text = image.prompt.ifBlank { "无提示词" },
                                        color = textSecondary,
                                        fontSize = 9.sp,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                                // Besides this check mark, a picked row also gets a tinted
                                // background and a purple border from the modifiers above.
                                if (picked) {
                                    Icon(Icons.Default.CheckCircle, "已选择", Modifier.size(20.dp), tint = purple700)
                                }
                            }
                        }
                    }
                }
                // The note sits outside the weighted area, so it stays visible below the list or
                // the empty state however many images there are.
                Text(
                    text = "只显示已经保存到本机的生成图片，URL 图片需要先在生成历史中下载。",
                    color = textTertiary,
                    fontSize = 9.sp,
                    modifier = Modifier.padding(top = 7.dp)
                )
            }
        },
        containerColor = darkBackground2
    )
}
