/*
 * Renders a project's asset library in Compose: a header with an add button, a row of category
 * chips, and a horizontally scrolling row of cards showing either characters (category "person")
 * or the project assets of the chosen category, both filtered by a trimmed search keyword. The
 * caller holds the selected category, the query, the match selection and every change to the data,
 * and this code passes clicks on to its callbacks. The only local state is the editor's name text
 * and the prompt detail dialog's visibility. Asset cards share one layout whose width follows the
 * number of thumbnail columns. Two dialogs let the user confirm asset matches and create or rename
 * an asset, and a prompt field shows saved generation prompts with a copy action.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.ProjectAssetMatch
import com.calsatec.model.DramaCharacter
import com.calsatec.model.ProjectAsset
import com.calsatec.model.ProjectAssetCategory
import com.calsatec.model.VideoProject
import com.calsatec.ui.components.ProvideDeletableTextToolbar
import com.calsatec.ui.theme.AccentGreen
import com.calsatec.ui.theme.AccentRed
import com.calsatec.ui.theme.CardBackground
import com.calsatec.ui.theme.CardBorder
import com.calsatec.ui.theme.DarkBackground2
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.Purple800
import com.calsatec.ui.theme.TextPrimary
import com.calsatec.ui.theme.TextSecondary
import com.calsatec.ui.theme.TextTertiary

/**
 * Stateless entry point: the caller passes the selected category and query in and gets changes
 * back through callbacks. The string "person" is the sentinel that switches the whole section
 * between character and asset mode.
 */
@Composable
fun ProjectAssetLibrarySection(
    project: VideoProject,
    selectedCategory: String,
    searchQuery: String = "",
    onCategorySelected: (String) -> Unit,
    onAddCharacter: () -> Unit,
    onEditCharacter: (DramaCharacter) -> Unit,
    onDeleteCharacter: (DramaCharacter) -> Unit,
    onAddCharacterImages: (DramaCharacter) -> Unit,
    onRemoveCharacterImage: (DramaCharacter, String) -> Unit,
    onPreviewCharacterImage: (DramaCharacter, String) -> Unit,
    onAddProjectAsset: (String) -> Unit,
    onEditProjectAsset: (ProjectAsset) -> Unit,
    onDeleteProjectAsset: (ProjectAsset) -> Unit,
    onAddProjectAssetImages: (ProjectAsset) -> Unit,
    onRemoveProjectAssetImage: (ProjectAsset, String) -> Unit,
    onPreviewProjectAssetImage: (ProjectAsset, String) -> Unit
) {
    // Trimming means leading or trailing spaces in the query don't stop a match; a blank keyword
    // skips filtering entirely, so every character and asset is shown.
    val keyword = searchQuery.trim()
    // A character is kept if any listed field contains the keyword, ignoring case. Lists are
    // joined with spaces first, so aliases ["Ann", "Bo"] become "Ann Bo" and the keyword "n B"
    // matches across two aliases.
    val visibleCharacters = project.characters.filter { character ->
        keyword.isBlank() || listOf(
            character.id, character.name, character.aliases.joinToString(" "),
            character.appearance, character.personality, character.tags.joinToString(" "),
            character.voiceProfileId
        ).any { it.contains(keyword, ignoreCase = true) }
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "\u9879\u76ee\u7d20\u6750\u5e93",
                    color = TextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "\u7edf\u4e00\u7ba1\u7406\u4eba\u7269\u3001\u573a\u666f\u3001\u9053\u5177\u4e0e\u98ce\u683c\uff0c\u5206\u6790\u5267\u672c\u540e\u53ef\u81ea\u52a8\u5339\u914d",
                    color = TextTertiary,
                    fontSize = 10.sp
                )
            }
            // The add button follows the category: in "person" mode it adds a character, otherwise
            // it passes the current category through so the new asset lands in the tab the user is
            // viewing.
            TextButton(
                onClick = {
                    if (selectedCategory == "person") onAddCharacter()
                    else onAddProjectAsset(selectedCategory)
                },
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                Icon(
                    Icons.Default.Add,
                    contentDescription = null,
                    tint = Purple700,
                    modifier = Modifier.size(17.dp)
                )
                Spacer(Modifier.width(3.dp))
                Text(
                    if (selectedCategory == "person") "\u6dfb\u52a0\u4eba\u7269" else "\u6dfb\u52a0\u7d20\u6750",
                    color = Purple700,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each category string is its own item key, so entries in ProjectAssetCategory.all
            // must be distinct; LazyRow throws on duplicate keys.
            items(ProjectAssetCategory.all.size, key = { ProjectAssetCategory.all[it] }) { index ->
                AssetCategoryItemContent(ProjectAssetCategory.all, selectedCategory, onCategorySelected).invoke(this, index)
            }
        }
        Spacer(Modifier.height(9.dp))
        // Characters come from project.characters and every other category comes from
        // project.projectAssets, so the two kinds never appear in the same row.
        if (selectedCategory == "person") {
            CharacterAssetRow(
                project = project,
                characters = visibleCharacters,
                onAddCharacter = onAddCharacter,
                onEditCharacter = onEditCharacter,
                onDeleteCharacter = onDeleteCharacter,
                onAddImages = onAddCharacterImages,
                onRemoveImage = onRemoveCharacterImage,
                onPreviewImage = onPreviewCharacterImage
            )
        } else {
            // Higher priority first, then by name
            val assets = project.projectAssets
                .filter { it.category == selectedCategory }
                .filter { asset ->
                    keyword.isBlank() || listOf(
                        asset.id, asset.name, asset.aliases.joinToString(" "),
                        asset.description, asset.tags.joinToString(" ")
                    ).any { it.contains(keyword, ignoreCase = true) }
                }
                .sortedWith(compareByDescending<ProjectAsset> { it.priority }.thenBy { it.name })
            // One empty state covers both an empty category and a query that filtered everything
            // out. Tapping it adds an asset of the current category.
            if (assets.isEmpty()) {
                EmptyAssetState("\u6dfb\u52a0${ProjectAssetCategory.label(selectedCategory)}\u7d20\u6750") {
                    onAddProjectAsset(selectedCategory)
                }
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keys produced by ProjectAssetIdOf must be unique across the filtered list,
                    // or LazyRow throws.
                    items(assets.size, key = { ProjectAssetIdOf(assets[it]) }) { index ->
                        ProjectAssetItemContent(assets, project, onEditProjectAsset, onDeleteProjectAsset, onAddProjectAssetImages, onRemoveProjectAssetImage, onPreviewProjectAssetImage).Item(this, index)
                    }
                }
            }
        }
    }
}

@Composable
private fun CharacterAssetRow(
    project: VideoProject,
    characters: List<DramaCharacter>,
    onAddCharacter: () -> Unit,
    onEditCharacter: (DramaCharacter) -> Unit,
    onDeleteCharacter: (DramaCharacter) -> Unit,
    onAddImages: (DramaCharacter) -> Unit,
    onRemoveImage: (DramaCharacter, String) -> Unit,
    onPreviewImage: (DramaCharacter, String) -> Unit
) {
    // The two texts tell "project has no characters at all" apart from "the search matched none".
    // Both tap targets call onAddCharacter.
    if (characters.isEmpty()) {
        EmptyAssetState(if (project.characters.isEmpty()) "\u6dfb\u52a0\u4e3b\u8981\u4eba\u7269\u548c\u4eba\u7269\u53c2\u8003\u56fe" else "\u6ca1\u6709\u5339\u914d\u7684\u4eba\u7269\u7d20\u6750", onAddCharacter)
    } else {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Character ids key the items, so two characters sharing an id would make LazyRow
            // throw.
            items(characters.size, key = { characters[it].id }) { index ->
                CharacterAssetItem(characters, project, onAddImages, onEditCharacter, onDeleteCharacter, onRemoveImage, onPreviewImage).invoke(this, index)
            }
        }
    }
}

/**
 * Adapts a ProjectAsset to AssetCardShell. It resolves the asset's reference image ids against the
 * project and builds the text lines.
 */
@Composable
internal fun ProjectAssetCard(
    project: VideoProject,
    asset: ProjectAsset,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onAddImages: () -> Unit,
    onRemoveImage: (String) -> Unit,
    onPreviewImage: (String) -> Unit
) {
    // A null referenceAssetIds is treated as an empty list, giving zero images. Thumbnails follow
    // the order of project.referenceAssets, not the asset's id list, and ids with no matching
    // reference asset are dropped without notice.
    val assets = project.referenceAssets.filter { it.id in (asset.referenceAssetIds ?: emptyList()) }
    // An empty episodeIds list gets its own fixed label; otherwise the count is shown, so three
    // ids render as "3" followed by a suffix.
    val episodeText = if (asset.episodeIds.isEmpty()) "\u5168\u90e8\u5267\u96c6" else "${asset.episodeIds.size}\u96c6"
    // A blank description and an empty alias list each fall back to placeholder text. The badge
    // ends with the first eight characters of the id, so "a1b2c3d4e5" shows as "a1b2c3d4"; shorter
    // ids appear whole. Images go over as (id, localPath) pairs.
    AssetCardShell(
        title = asset.name,
        subtitle = asset.description.ifBlank { "\u672a\u586b\u5199\u7d20\u6750\u63cf\u8ff0" },
        detail = "\u522b\u540d\uff1a${asset.aliases.joinToString("\u3001").ifBlank { "\u65e0\u522b\u540d" }}",
        badge = "${ProjectAssetCategory.label(asset.category)} \u00B7 ${assets.size}\u56FE \u00B7 $episodeText \u00B7 ID ${asset.id.take(8)}",
        images = assets.map { it.id to it.localPath },
        onAddImages = onAddImages,
        onEdit = onEdit,
        onDelete = onDelete,
        onRemoveImage = onRemoveImage,
        onPreviewImage = onPreviewImage
    )
}

/**
 * Shared card layout. It shows a title row with three action buttons, three single-line text rows,
 * and a thumbnail row when images exist.
 */
@Composable
internal fun AssetCardShell(
    title: String,
    subtitle: String,
    detail: String,
    badge: String,
    images: List<Pair<String, String>>,
    onAddImages: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onRemoveImage: (String) -> Unit,
    onPreviewImage: (String) -> Unit
) {
    // Up to two images use a two-column width; three or more use three columns, and any images
    // past the third scroll horizontally.
    val imageColumns = if (images.size <= 2) 2 else 3
    val thumbnailWidth = 52.dp
    // Two columns give 52 * 2 + 6 = 110dp and three give 52 * 3 + 6 * 2 = 168dp, with 6dp gaps
    // between columns matching the row's spacedBy(6.dp).
    val imageWidth = thumbnailWidth * imageColumns + 6.dp * (imageColumns - 1)
    // The outer width adds 20dp because padding(10.dp) is applied after width. That takes 10dp
    // from each side, leaving the content exactly imageWidth wide.
    Column(
        modifier = Modifier
            .width(20.dp + imageWidth)
            .clip(RoundedCornerShape(8.dp))
            .background(CardBackground)
            .border(1.dp, CardBorder, RoundedCornerShape(8.dp))
            .padding(10.dp)
    ) {
        // The title takes the leftover width through weight(1f), so the three fixed 19dp buttons
        // keep their size and long titles are cut with an ellipsis.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                color = TextPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            AssetActionButton(Icons.Default.Add, "\u6DFB\u52A0\u56FE\u7247", AccentGreen, onAddImages)
            Spacer(Modifier.width(2.dp))
            AssetActionButton(Icons.Default.Edit, "\u7F16\u8F91", Purple700, onEdit)
            Spacer(Modifier.width(2.dp))
            AssetActionButton(Icons.Default.Delete, "\u5220\u9664", AccentRed, onDelete)
        }
        Text(
            subtitle,
            color = TextSecondary,
            fontSize = 9.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 5.dp)
        )
        Text(
            detail,
            color = TextTertiary,
            fontSize = 9.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 2.dp)
        )
        Text(
            badge,
            color = TextTertiary,
            fontSize = 9.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp)
        )
        // Without images the spacer and the row are skipped entirely, so imageless cards are
        // shorter. They keep the two-column width, though.
        if (images.isNotEmpty()) {
            Spacer(Modifier.height(7.dp))
            LazyRow(
                modifier = Modifier.width(imageWidth),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The first element of each pair keys the thumbnail, so image ids must be unique
                // within one card.
                items(images.size, key = { images[it].first }) { index ->
                    AssetCardShellItemContent(images, thumbnailWidth, title, onPreviewImage, onRemoveImage).invoke(this, index)
                }
            }
        }
    }
}

/**
 * Small square button: a 19dp box tinted with the same colour at 15% alpha (Color.copy's first
 * parameter is alpha), holding an 11dp icon. The label serves only as the icon's content
 * description.
 */
@Composable
private fun AssetActionButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    tint: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(19.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(tint.copy(0.15f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, label, tint = tint, modifier = Modifier.size(11.dp))
    }
}

/**
 * Full-width, 70dp tall placeholder card. The whole area is clickable and runs the given add
 * action.
 */
@Composable
private fun EmptyAssetState(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(CardBackground)
            .border(1.dp, CardBorder, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = TextTertiary, fontSize = 12.sp)
    }
}

/**
 * Category chip. When unselected, both gradient stops are DarkBackground2, so the fill is flat;
 * when selected, it runs from Purple800 to Purple700, and the border and text colour and weight
 * change with it.
 */
@Composable
internal fun AssetCategoryChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .height(31.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(
                Brush.horizontalGradient(
                    listOf(
                        if (selected) Purple800 else DarkBackground2,
                        if (selected) Purple700 else DarkBackground2
                    )
                )
            )
            .border(1.dp, if (selected) Purple700 else CardBorder, RoundedCornerShape(7.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = if (selected) Color.White else TextSecondary,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

/**
 * Match confirmation dialog that holds no state of its own. selectedKeys and onSelectionChange
 * both go to the list content, so every toggle round-trips through the caller. onConfirm takes no
 * arguments, so the caller reads its own selection. isAnalysisResult affects only the dismiss
 * button's label.
 */
@Composable
fun ProjectAssetMatchDialog(
    matches: List<ProjectAssetMatch>,
    selectedKeys: Set<String>,
    isAnalysisResult: Boolean,
    onSelectionChange: (Set<String>) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { ProjectAssetMatchTitle() },
        text = {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 430.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                ProjectAssetMatchListContent(matches, selectedKeys, onSelectionChange)(this)
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The confirm label is built from the current selection, so it updates as keys are
                // toggled.
                with(ProjectAssetMatchConfirmText(selectedKeys)) { Content() }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                with(ProjectAssetMatchActionText(isAnalysisResult)) { Content() }
            }
        },
        containerColor = DarkBackground2
    )
}

/**
 * Create or edit dialog: a null original means a new asset. Only the name is held locally, and the
 * save callback gets the finished ProjectAsset.
 */
@Composable
fun ProjectAssetEditorDialog(
    original: ProjectAsset?,
    initialCategory: String,
    generationPrompts: List<MaterialGenerationPrompt>,
    onSave: (ProjectAsset) -> Unit,
    onDismiss: () -> Unit
) {
    // The name state is remembered per original id and initial category. Opening the dialog for
    // another asset or category resets the text to that asset's name, or to empty for a new one,
    // while typing survives recomposition.
    val name = remember(original?.id, initialCategory) { mutableStateOf(original?.name ?: "") }
    // An existing asset always keeps its own category. A new one takes initialCategory unless that
    // is "person", which belongs to characters, in which case it becomes "other"; for example,
    // original null with "person" gives "other".
    val category = original?.category
        ?: if (initialCategory != "person") initialCategory else "other"
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                if (original == null) "\u6dfb\u52a0\u7d20\u6750" else "\u7f16\u8f91\u7d20\u6750\u4fe1\u606f",
                color = TextPrimary,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            ProvideDeletableTextToolbar {
                // The MutableState itself is passed, not its value, so the content can write the
                // edited name back into the state this dialog reads on save.
                ProjectAssetEditorDialogContent(name, generationPrompts)()
            }
        },
        confirmButton = {
            TextButton(
                enabled = name.value.isNotBlank(),
                onClick = {
                    val old = original
                    onSave(
                        if (old == null) {
                            // A new asset sets only category and name; every other field comes
                            // from ProjectAsset's constructor defaults, id included.
                            ProjectAsset(category = category, name = name.value)
                        } else {
                            // copy keeps the original id, images, aliases and every other field,
                            // replacing only category and name.
                            old.copy(category = category, name = name.value)
                        }
                    )
                }
            ) {
                ProjectAssetEditorSaveLabel()
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                ProjectAssetEditorCancelLabel()
            }
        },
        containerColor = DarkBackground2
    )
}

/**
 * Shows a card previewing the stored generation prompts. When at least one non-blank prompt
 * exists, tapping the card opens a dialog with the full text and a copy button.
 */
@Composable
fun MaterialGenerationPromptField(prompts: List<MaterialGenerationPrompt>) {
    val context = LocalContext.current
    // Keyed on prompts, so a new prompt list closes any open detail dialog.
    var showPrompt by remember(prompts) { mutableStateOf(false) }
    // Prompts with blank text are dropped. They still count toward "some images were uploaded" in
    // the preview below.
    val availablePrompts = prompts.filter { it.prompt.isNotBlank() }
    // The preview picks one of four cases. No prompts gives one message; prompts that are all
    // blank give another; exactly one usable prompt shows its text; otherwise a count appears, so
    // three prompts with one blank show 2.
    val preview = when {
        prompts.isEmpty() -> "\u5c1a\u672a\u4e0a\u4f20\u7d20\u6750\u56fe\u7247"
        availablePrompts.isEmpty() -> "\u6b64\u56fe\u7247\u4e0d\u662f\u4ece\u56fe\u7247\u751f\u6210\u5386\u53f2\u6dfb\u52a0\uff0c\u6682\u65e0\u751f\u6210\u63d0\u793a\u8bcd"
        availablePrompts.size == 1 -> availablePrompts.first().prompt
        else -> "\u5df2\u4fdd\u5b58 ${availablePrompts.size} \u5f20\u56fe\u7247\u7684\u751f\u6210\u63d0\u793a\u8bcd\uff0c\u70b9\u51fb\u67e5\u770b"
    }
    // The card is clickable only when there is a usable prompt, which matches the hint line shown
    // under the same condition.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = availablePrompts.isNotEmpty()) { showPrompt = true },
        shape = RoundedCornerShape(7.dp),
        colors = CardDefaults.cardColors(containerColor = CardBackground),
        border = BorderStroke(1.dp, CardBorder)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text("\u7d20\u6750\u751f\u6210\u63d0\u793a\u8bcd", color = TextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(
                preview,
                color = if (availablePrompts.isEmpty()) TextTertiary else TextPrimary,
                fontSize = 11.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            if (availablePrompts.isNotEmpty()) {
                Text("\u70b9\u51fb\u67e5\u770b\u5b8c\u6574\u5185\u5bb9\u5e76\u590d\u5236", color = Purple700, fontSize = 9.sp)
            }
        }
    }
    // The dialog text is rebuilt from availablePrompts on each composition, so it matches the
    // preview's data.
    if (showPrompt) {
        // Entries are separated by a blank line. A single prompt is shown bare; with several, each
        // is prefixed by its imageName so the reader can tell which image it belongs to.
        val text = availablePrompts.joinToString("\n\n") {
            if (availablePrompts.size == 1) it.prompt else "${it.imageName}\uff1a\n${it.prompt}"
        }
        // Copy places the same joined text shown in the dialog on the clipboard and leaves the
        // dialog open; only the close button or dismissal sets showPrompt back to false.
        AlertDialog(
            onDismissRequest = { showPrompt = false },
            title = { MaterialPromptDetailTitle() },
            text = { ProvideDeletableTextToolbar { MaterialGenerationPromptList(text)() } },
            confirmButton = {
                TextButton(onClick = { copyToClipboard(context, text) }) {
                    MaterialPromptCopyLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { showPrompt = false }) {
                    MaterialPromptCloseLabel()
                }
            },
            containerColor = DarkBackground2
        )
    }
}

/**
 * Shared outlined text field colours, with a Purple700 accent when focused and CardBorder and
 * TextTertiary when unfocused. Text stays TextPrimary in both states.
 */
@Composable
internal fun assetFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TextPrimary,
    unfocusedTextColor = TextPrimary,
    focusedBorderColor = Purple700,
    unfocusedBorderColor = CardBorder,
    cursorColor = Purple700,
    focusedLabelColor = Purple700,
    unfocusedLabelColor = TextTertiary
)

// Labels and the copy action of the match, editor and prompt dialogs above.
@Composable
private fun ProjectAssetMatchTitle() {
    // Bold TextPrimary title, in the same style as the editor dialog's title.
    Text("\u5339\u914d\u9879\u76ee\u7d20\u6750", color = TextPrimary, fontWeight = FontWeight.Bold)
}

@Composable
private fun ProjectAssetEditorSaveLabel() {
    // The confirm labels are bold Purple700 and the cancel and close labels are plain
    // TextSecondary, so the main action stands out.
    Text("\u4fdd\u5b58", color = Purple700, fontWeight = FontWeight.Bold)
}

@Composable
private fun ProjectAssetEditorCancelLabel() {
    Text("\u53d6\u6d88", color = TextSecondary)
}

@Composable
private fun MaterialPromptDetailTitle() {
    // Uses the same text escape as the heading inside MaterialGenerationPromptField, so the card
    // and its dialog carry matching titles.
    Text("\u7d20\u6750\u751f\u6210\u63d0\u793a\u8bcd", color = TextPrimary, fontWeight = FontWeight.Bold)
}

@Composable
private fun MaterialPromptCopyLabel() {
    Text("\u590d\u5236", color = Purple700, fontWeight = FontWeight.Bold)
}

@Composable
private fun MaterialPromptCloseLabel() {
    Text("\u5173\u95ed", color = TextSecondary)
}
