/*
 * Shows a full-screen dialog for editing one storyboard shot, plus small helpers that the editor's
 * sections share. All sections read and write the same `draft` state. Nothing leaves the dialog
 * until 保存 passes `draft.value` to `onSave`, so the back arrow and an outside dismiss both drop
 * the edits. The prompt preview is composed from the draft each time it is shown, so it reflects
 * unsaved changes. The remaining functions toggle ids in a selection list, collect reference ids,
 * and copy a storyboard image into the shared Pictures collection through MediaStore.
 */
package com.calsatec.ui.screens

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.calsatec.data.StoryboardPromptComposer
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textTertiary
import java.io.File

/**
 * The shot editor: the storyboard image, the fields that feed generation, the character and
 * project asset references and the continuity fields, all edited in draft until 保存.
 */
@Composable
internal fun ShotEditorDialog(
    project: VideoProject,
    draft: MutableState<StoryboardShot>,
    onDismiss: () -> Unit,
    onSave: (StoryboardShot) -> Unit,
    onChooseStoryboardImage: (StoryboardShot) -> Unit,
    onRemoveStoryboardImage: () -> Unit,
) {
    // Held outside the `Dialog` and passed to `GenerationCoreItem`; while it is true, the
    // `AlertDialog` at the end of this function is drawn over the editor.
    val showPromptPreview = remember { mutableStateOf(false) }
    // `usePlatformDefaultWidth = false` drops the platform's narrow dialog width, so `fillMaxSize`
    // below covers the whole window.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.fillMaxSize().background(darkBackground2)) {
            Row(
                modifier = Modifier.fillMaxWidth().height(54.dp).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.ArrowBack, "返回", tint = textPrimary)
                }
                Text("编辑分镜", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The only path that hands the edits back; it passes the current draft value as it
                // stands.
                Button(onClick = { onSave(draft.value) }, colors = ButtonDefaults.buttonColors(containerColor = purple700)) {
                    Text("保存")
                }
            }
            // `weight(1f)` gives the list all the height below the 54.dp bar, so the sections
            // scroll while the bar and its 保存 button stay fixed.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each section is one lazy item, and every item edits the same draft state, so a
                // change in one section is visible to the others on the next recomposition.
                item { ShotEditorDialogItemContent(draft, onChooseStoryboardImage, onRemoveStoryboardImage) }
                // `GenerationCoreItem` returns content that is invoked here with this item's scope
                // as its receiver.
                item { GenerationCoreItem(draft, showPromptPreview).invoke(this) }
                item { ShotEditorCharacterRefs(draft, project) }
                item { ShotEditorProjectAssetRefs(draft, project) }
                item { ShotEditorTransitionFields(draft) }
            }
        }
    }
    // `compose` runs on every recomposition while the preview is open, taking the draft as it
    // currently stands.
    if (showPromptPreview.value) {
        AlertDialog(
            onDismissRequest = { showPromptPreview.value = false },
            confirmButton = { TextButton(onClick = { showPromptPreview.value = false }) { Text("关闭") } },
            title = { Text("生成提示词预览") },
            text = { Text(StoryboardPromptComposer.compose(draft.value), fontSize = 12.sp) }
        )
    }
}

/** A section title of the shot editor with its note (参与生成, 项目记录 …). */
@Composable
internal fun EditorSectionTitle(title: String, note: String) {
    // The weight on the title pushes the note to the right-hand end of the row.
    Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text(note, color = textTertiary, fontSize = 10.sp)
    }
}

@Composable
internal fun ShotTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    singleLine: Boolean = false,
    minLines: Int = 1,
) {
    // Forwards `singleLine` and `minLines` by name, so both keep their defaults of false and 1
    // unless the caller sets them.
    AudioTextField(label, value, onValueChange, singleLine = singleLine, minLines = minLines)
}

/** Chips over options (id to label); a selected id is highlighted and a tap toggles it. */
@Composable
internal fun StableIdSelector(
    options: List<Pair<String, String>>,
    selectedIds: List<String>,
    emptyLabel: String,
    onToggle: (String) -> Unit,
) {
    // With no options, the empty label takes the place of the chip row, and nothing can be
    // toggled.
    if (options.isEmpty()) {
        Text(emptyLabel, color = textTertiary, fontSize = 11.sp)
        return
    }
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The selector keeps no state of its own: a chip looks selected only once the caller's
        // `selectedIds` contains its id.
        options.forEach { (id, label) ->
            VideoChoiceChip(label = label, selected = id in selectedIds, onClick = { onToggle(id) })
        }
    }
}

/** The shot's storyboard image, or an empty frame; a tap picks an image. */
@Composable
internal fun StoryboardThumbnail(path: String, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(cardBackground)
            .border(1.dp, cardBorder, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // A blank path shows the 无图片 placeholder; any other path is loaded by Coil as a file and
        // cropped to fill the rounded frame.
        if (path.isBlank()) {
            Text("无图片", color = textTertiary, fontSize = 10.sp)
        } else {
            AsyncImage(model = File(path), contentDescription = "故事板参考图", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
    }
}

/**
 * `ids - id` removes only the first match. For example, ["a","b"] with "a" gives ["b"], and with
 * "c" gives ["a","b","c"].
 */
internal fun toggleId(ids: List<String>, id: String): List<String> = if (id in ids) ids - id else ids + id

/** The reference images of the selected characters and project assets, in selection order. */
internal fun referenceIdsForSelection(project: VideoProject, characterIds: List<String>, projectAssetIds: List<String>): List<String> =
    characterIds.flatMap { id -> project.characters.firstOrNull { it.id == id }?.referenceAssetIds.orEmpty() } +
        projectAssetIds.flatMap { id -> project.projectAssets.firstOrNull { it.id == id }?.referenceAssetIds.orEmpty() }

/** Copies the storyboard image into the album; false when there is no file or the copy fails. */
internal fun saveStoryboardImage(context: Context, path: String): Boolean {
    val source = File(path)
    // Returns false before touching MediaStore when the path is blank or names no existing file.
    if (path.isBlank() || !source.exists()) return false
    // The outer `runCatching` turns an exception from the insert or the delete into false.
    return runCatching {
        val values = ContentValues().apply {
            // The millisecond timestamp keeps repeated saves from sharing a name; a file without
            // an extension is named with .jpg.
            put(MediaStore.Images.Media.DISPLAY_NAME, "calsatec_storyboard_${System.currentTimeMillis()}.${source.extension.ifBlank { "jpg" }}")
            // Only a .png extension, in any letter case, is declared image/png; every other
            // extension is declared image/jpeg.
            put(MediaStore.Images.Media.MIME_TYPE, if (source.extension.equals("png", true)) "image/png" else "image/jpeg")
            // Places the entry under Pictures/CalsaTec in shared storage.
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/CalsaTec")
        }
        // A null URI from the resolver means no entry was created, so the function returns false
        // straight away.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        // The inner `runCatching` catches copy failures separately, so the entry just inserted can
        // still be removed; the result is true only when an output stream opened and the copy
        // finished.
        val copied = runCatching {
            context.contentResolver.openOutputStream(uri)?.use { output -> source.inputStream().use { it.copyTo(output) } } != null
        }.getOrDefault(false)
        // Deletes the inserted but unfilled entry, so a failed copy does not leave an empty image
        // in the album.
        if (!copied) context.contentResolver.delete(uri, null, null)
        copied
    }.getOrDefault(false)
}
