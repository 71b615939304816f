/*
 * Renders the prompt section of a quick video composer as one lazy-list item: a header with tool
 * buttons, a media area that depends on the input mode, and a multi-line prompt field with an
 * @-mention picker. All state lives in MutableState objects handed in by the caller. The item
 * reads them to draw and writes them to ask for dialogs, previews, removals and text edits, so the
 * caller's other UI reacts to those flags. With built-in input modes on, h3Mode chooses between
 * first/last frame slots and a universal reference strip. Otherwise attached references show as
 * numbered tiles. Mentions take the form "@图N" and are numbered from 1 across reference URIs, then
 * generated images, then history videos.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.calsatec.model.GeneratedImage
import com.calsatec.model.MotionApiConfig
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

/**
 * Holds the configuration flags, limits and option lists together with every shared MutableState
 * the prompt section uses, so the composable body can read and write them without threading dozens
 * of parameters through. None of the states are created here: each write, such as setting a show
 * flag to true, changes the caller's state and only takes effect through whatever the caller
 * renders from it. The three max counts are compared against the current universal list sizes to
 * decide whether the reference strip may offer another upload.
 */
internal class QuickVideoComposerItem(
    private val usesBuiltInInputModes: Boolean,
    private val supportsBuiltInReferenceImages: Boolean,
    private val supportsBuiltInReferenceVideos: Boolean,
    private val supportsBuiltInReferenceAudios: Boolean,
    private val maxReferenceImages: Int,
    private val maxReferenceVideos: Int,
    private val maxReferenceAudios: Int,
    private val universalImageUris: MutableState<List<Uri>>,
    private val universalVideoUris: MutableState<List<Uri>>,
    private val universalAudioUris: MutableState<List<Uri>>,
    private val universalUploadOrder: MutableState<List<Uri>>,
    private val firstFrameUri: MutableState<Uri?>,
    private val lastFrameUri: MutableState<Uri?>,
    private val referenceUris: MutableState<List<Uri>>,
    private val h3Mode: MutableState<String>,
    private val showFrameSourceChoice: MutableState<Boolean>,
    private val pendingFrameSlot: MutableState<String?>,
    private val previewFrameSlot: MutableState<String?>,
    private val previewMediaUri: MutableState<String?>,
    private val previewMediaIsAudio: MutableState<Boolean>,
    private val showReferenceSourceChoice: MutableState<Boolean>,
    private val showUniversalImageSourceChoice: MutableState<Boolean>,
    private val showUniversalVideoSourceChoice: MutableState<Boolean>,
    private val universalAudioPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val showPromptClearConfirm: MutableState<Boolean>,
    private val fullscreenPromptValue: MutableState<TextFieldValue>,
    private val showFullscreenPrompt: MutableState<Boolean>,
    private val clipboardManager: ClipboardManager,
    private val promptValue: MutableState<TextFieldValue>,
    private val showReferenceMentions: MutableState<Boolean>,
    private val context: Context,
    private val currentApi: MutableState<MotionApiConfig?>,
    private val promptBringIntoViewRequester: BringIntoViewRequester,
    private val promptHasFocus: MutableState<Boolean>,
    private val ratioOptions: List<String>,
    private val resolutionOptions: List<String>,
    private val builtInDurations: List<Int>,
    private val generatedHistoryImages: MutableState<List<GeneratedImage>>,
    private val extraVideoHistoryNames: Map<String, String>,
    private val previewReferenceUri: MutableState<String?>,
    private val showInstructionPreview: MutableState<Boolean>
) {
    // Declared as an operator so the owner can call the instance like a composable function from
    // inside a lazy list item block, passing that item's scope.
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Brings the LazyItemScope in as receiver for the whole body, so item-scoped modifiers are
        // available to the content below.
        with(scope) {
// Header row: a title group on the left, a weighted spacer, then the tool buttons pushed to the
// right edge.
Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Title group, made of a small green marker, the section label and an optional
                    // character-limit hint.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Box(Modifier.size(16.dp).clip(RoundedCornerShape(8.dp)).background(accentGreen))
                        Text("视频提示词", color = accentGreen, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                        // The limit hint appears only for values from 1 to 9999. Null config, a
                        // null limit, zero, a negative value or anything of 10000 or more hides
                        // it, so for example 2000 shows and 10000 does not.
                        currentApi.value?.builtInVideoMaxPromptLength
                            ?.takeIf { it in 1 until 10000 }
                            ?.let {
                                Text("最多${it}字", color = textTertiary, fontSize = 10.sp)
                            }
                    }
                    // Weight 1f takes all leftover width in the header row, which pins the tool
                    // buttons to the end however long the title is.
                    Spacer(Modifier.weight(1f))
                    // Tool buttons only set flags or copy text. The dialogs and screens they open
                    // are drawn elsewhere from the same states.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Instruction-preview button, drawn by hand rather than through
                        // QuickVideoPromptToolButton so it can show a tinted vector icon. Tapping
                        // it only sets showInstructionPreview.
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(RoundedCornerShape(9.dp))
                                .background(cardBackground)
                                .border(1.dp, cardBorder, RoundedCornerShape(9.dp))
                                .clickable { showInstructionPreview.value = true },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Default.List, "指令预览", modifier = Modifier.size(18.dp), tint = accentGreen)
                        }
                        // The free-form reference picker is offered only when built-in input modes
                        // are off, because those modes bring their own upload slots further down.
                        if (!usesBuiltInInputModes) QuickVideoPromptToolButton("🖼️", "添加参考素材") { showReferenceSourceChoice.value = true }
                        // Clearing is two-step: this only raises the confirmation flag and leaves
                        // promptValue untouched.
                        QuickVideoPromptToolButton("🗑️", "清除提示词") { showPromptClearConfirm.value = true }
                        QuickVideoPromptToolButton("📋", "黏贴提示词") {
                            // A null clipboard or clipboard with no text leaves the prompt as it
                            // is.
                            clipboardManager.getText()?.text?.let {
                                // The paste replaces the whole prompt instead of inserting at the
                                // caret. The old caret end is kept but clamped to the new length,
                                // so a caret at 20 with pasted text "abc" lands at 3.
                                promptValue.value = TextFieldValue(it, selection = TextRange(promptValue.value.selection.end.coerceAtMost(it.length)))
                            }
                        }
                        // The current value, selection included, is copied into the fullscreen
                        // editor's own state before the flag is raised, so the fullscreen editor
                        // opens on the same text. Its edits stay separate until whoever handles
                        // that editor writes them back.
                        QuickVideoPromptToolButton("⛶", "全屏输入") {
                            fullscreenPromptValue.value = promptValue.value
                            showFullscreenPrompt.value = true
                        }
                    }
                }
                // From here the media area depends on the mode. Frame slots, the universal strip
                // and the legacy tile row are mutually exclusive branches, and the legacy row
                // shows only when there is something to list.
                Spacer(Modifier.height(7.dp))
                // Frame mode needs both built-in modes and the exact h3Mode string "FIRST/LAST
                // FRAME". Any other string falls through to the following branches.
                if (usesBuiltInInputModes && h3Mode.value == "FIRST/LAST FRAME") {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each triple is display label, current URI and slot key. The slot key is
                        // what gets written into pendingFrameSlot or previewFrameSlot, so the
                        // handlers of those states must understand "first" and "last".
                        listOf(
                            Triple("首帧", firstFrameUri.value, "first"),
                            Triple("尾帧", lastFrameUri.value, "last")
                        ).forEach { (label, uri, slot) ->
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The first frame is labelled in green and the last in purple. The
                                // same colours outline a filled slot below, while an empty slot
                                // keeps the neutral card border.
                                Text(
                                    label,
                                    color = if (slot == "first") accentGreen else purple700,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Spacer(Modifier.height(4.dp))
                                // A fixed 54dp square that either invites an upload or shows the
                                // chosen frame cropped to fill.
                                Box(
                                    modifier = Modifier
                                        .size(54.dp)
                                        .clip(RoundedCornerShape(7.dp))
                                        .background(cardBackground)
                                        .border(1.dp, if (uri == null) cardBorder else if (slot == "first") accentGreen else purple700, RoundedCornerShape(7.dp))
                                        .clickable {
                                            // An empty slot records which slot is being filled,
                                            // then opens the source chooser. Whatever consumes the
                                            // choice has to read pendingFrameSlot to know where
                                            // the picked URI belongs.
                                            if (uri == null) {
                                                pendingFrameSlot.value = slot
                                                showFrameSourceChoice.value = true
                                            } else {
                                                // A filled slot opens the reference preview.
                                                // previewFrameSlot marks that the preview came from
                                                // a frame, unlike the strip's preview callback,
                                                // which clears it to null.
                                                previewFrameSlot.value = slot
                                                previewReferenceUri.value = uri.toString()
                                            }
                                        },
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The placeholder shows only an add icon and a short label.
                                    // Its content description includes the slot label, so the
                                    // first and last slots read differently to accessibility
                                    // services.
                                    if (uri == null) {
                                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                                            Icon(Icons.Default.Add, "上传$label", modifier = Modifier.size(19.dp), tint = textSecondary)
                                            Text("上传", color = textTertiary, fontSize = 8.sp)
                                        }
                                    } else {
                                        // Crop scaling fills the whole square, so frames whose
                                        // aspect ratio differs from 1:1 are trimmed at the edges.
                                        AsyncImage(model = uri, contentDescription = label, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                        // Small dark close badge in the top-end corner. Its own
                                        // clickable takes the tap, so deleting does not also
                                        // trigger the slot's preview click.
                                        Box(
                                            modifier = Modifier
                                                .align(Alignment.TopEnd)
                                                .size(18.dp)
                                                .clip(RoundedCornerShape(bottomStart = 6.dp))
                                                .background(Color.Black.copy(alpha = 0.75f))
                                                .clickable {
                                                    // Clearing the frame state empties the slot, and on
                                                    // the next composition it goes back to the upload
                                                    // placeholder.
                                                    when (slot) {
                                                        "first" -> firstFrameUri.value = null
                                                        "last" -> lastFrameUri.value = null
                                                        else -> referenceUris.value -= uri
                                                    }
                                                },
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Icon(Icons.Default.Close, "删除$label", modifier = Modifier.size(11.dp), tint = Color.White)
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (usesBuiltInInputModes && h3Mode.value == "REFERENCE") {
                    // The three lists are read once per composition so the add check and the strip
                    // see the same snapshot.
                    val builtInReferenceImages = universalImageUris.value
                    val builtInReferenceVideos = universalVideoUris.value
                    val builtInReferenceAudios = universalAudioUris.value
                    // More references may be added while any one media type is under its limit.
                    // For example, 3 of 3 images with 0 of 2 videos still gives true; only when
                    // all three lists are at or over their maxima does this become false.
                    val canAddUniversalReference = builtInReferenceImages.size < maxReferenceImages ||
                        builtInReferenceVideos.size < maxReferenceVideos ||
                        builtInReferenceAudios.size < maxReferenceAudios
                    // In reference mode the strip owns rendering. This item supplies only the
                    // data, the limits and callbacks that either raise chooser flags, set preview
                    // state, or write back the lists after a removal.
                    UniversalReferenceStrip(
                        referenceUris = referenceUris.value,
                        uploadedImageUris = builtInReferenceImages,
                        uploadedVideoUris = builtInReferenceVideos,
                        uploadedAudioUris = builtInReferenceAudios,
                        supportsImages = supportsBuiltInReferenceImages,
                        supportsVideos = supportsBuiltInReferenceVideos,
                        supportsAudios = supportsBuiltInReferenceAudios,
                        canAdd = canAddUniversalReference,
                        maxImages = maxReferenceImages,
                        maxVideos = maxReferenceVideos,
                        maxAudios = maxReferenceAudios,
                        onAddImage = { showUniversalImageSourceChoice.value = true },
                        onAddVideo = { showUniversalVideoSourceChoice.value = true },
                        onAddAudio = LaunchUniversalAudioPickerAction(universalAudioPicker),
                        onPreviewReference = {
                            previewFrameSlot.value = null
                            previewReferenceUri.value = it.toString()
                        },
                        onPreviewMedia = {
                            previewMediaIsAudio.value = false
                            previewMediaUri.value = it.toString()
                        },
                        onPreviewAudio = {
                            previewMediaIsAudio.value = true
                            previewMediaUri.value = it.toString()
                        },
                        onRemoveImages = {
                            universalImageUris.value = it
                            universalUploadOrder.value = orderedUpload(
                                order = universalUploadOrder.value,
                                images = universalImageUris.value,
                                videos = universalVideoUris.value,
                                audios = universalAudioUris.value,
                                references = referenceUris.value
                            )
                        },
                        onRemoveVideos = {
                            universalVideoUris.value = it
                            universalUploadOrder.value = orderedUpload(
                                order = universalUploadOrder.value,
                                images = universalImageUris.value,
                                videos = universalVideoUris.value,
                                audios = universalAudioUris.value,
                                references = referenceUris.value
                            )
                        },
                        onRemoveAudios = {
                            universalAudioUris.value = it
                            universalUploadOrder.value = orderedUpload(
                                order = universalUploadOrder.value,
                                images = universalImageUris.value,
                                videos = universalVideoUris.value,
                                audios = universalAudioUris.value,
                                references = referenceUris.value
                            )
                        }
                    )
                } else if (referenceUris.value.isNotEmpty()) {
                    // Legacy attachment row, drawn only when built-in modes are off or h3Mode
                    // matches neither built-in mode, and at least one reference URI exists.
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(bottom = 8.dp)
                    ) {
                        // Items are keyed by URI string. Lazy keys must be unique, so the same URI
                        // must not appear twice in referenceUris. The index i gives the 1-based
                        // "@图N" badge, so tiles are numbered by list position, not by URI.
                        itemsIndexed(referenceUris.value, key = { _, u -> u.toString() }) { i, uri ->
                            Box {
                                // Images get a decoded thumbnail; any other kind is shown as a
                                // fixed icon-and-label tile without loading the media.
                                when (referenceMediaKind(context, uri)) {
                                    // The request decodes at 128 pixels, which is enough for a
                                    // 64dp tile and keeps memory low. Crossfade is off so
                                    // thumbnails appear at once while scrolling.
                                    ReferenceMediaKind.Image -> AsyncImage(
                                        model = ImageRequest.Builder(context).data(uri).size(128).allowHardware(true).crossfade(false).build(),
                                        contentDescription = "参考图",
                                        modifier = Modifier
                                            .size(64.dp)
                                            .clip(RoundedCornerShape(6.dp))
                                            .clickable {
                                                // Only image tiles open the reference preview on
                                                // tap. Audio and video tiles have no click handler
                                                // of their own.
                                                previewReferenceUri.value = uri.toString()
                                            },
                                        contentScale = ContentScale.Crop
                                    )
                                    else -> Box(
                                        Modifier
                                            .size(64.dp)
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(cardBackground),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                            // The non-image branch tells audio apart from every
                                            // other kind, so any kind that is not Image or Audio
                                            // gets the play icon and the video label.
                                            Icon(
                                                if (referenceMediaKind(context, uri) == ReferenceMediaKind.Audio) Icons.Default.MusicNote else Icons.Default.PlayArrow,
                                                contentDescription = null,
                                                modifier = Modifier.size(22.dp),
                                                tint = accentGreen
                                            )
                                            Text(
                                                if (referenceMediaKind(context, uri) == ReferenceMediaKind.Audio) "音频" else "视频",
                                                color = textSecondary,
                                                fontSize = 9.sp,
                                                maxLines = 1
                                            )
                                        }
                                    }
                                }
                                // Remove badge. A tap removes the attachment and also strips its
                                // mention from the prompt text.
                                Box(
                                    Modifier
                                        .align(Alignment.TopEnd)
                                        .size(18.dp)
                                        .clip(RoundedCornerShape(9.dp))
                                        .background(Color.Black.copy(0.7f))
                                        .clickable {
                                            // The mention is built from the tile's current
                                            // position. For the second tile this is "@图2".
                                            val mention = "@图${i + 1}"
                                            // filterNot drops every entry equal to this URI, not
                                            // only the first one.
                                            referenceUris.value = referenceUris.value.filterNot { it == uri }
                                            val v = promptValue.value.text
                                            // The spaced form is removed first, so "看 @图2 跑"
                                            // becomes "看 跑" rather than keeping a stray space.
                                            // Then a bare occurrence is removed, double spaces are
                                            // collapsed once, and leading spaces are trimmed.
                                            val cleaned = v
                                                .replace("$mention ", "")
                                                .replace(mention, "")
                                                .replace("  ", " ")
                                                .trimStart()
                                            // Rebuilt text puts the caret at the end, because the
                                            // old selection offsets may no longer fit the shorter
                                            // string.
                                            promptValue.value = TextFieldValue(
                                                text = cleaned,
                                                selection = TextRange(cleaned.length)
                                            )
                                            // The mention popup is closed after a removal so it
                                            // does not keep listing an entry that no longer
                                            // exists.
                                            showReferenceMentions.value = false
                                        },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(Icons.Default.Close, contentDescription = "移除", modifier = Modifier.size(10.dp), tint = Color.White)
                                }
                                // Bottom label showing the mention token the user would type to
                                // refer to this tile.
                                Box(
                                    Modifier
                                        .align(Alignment.BottomCenter)
                                        .clip(RoundedCornerShape(bottomStart = 4.dp, bottomEnd = 4.dp))
                                        .background(Color.Black.copy(0.6f))
                                ) { Text("@图${i + 1}", color = Color.White, fontSize = 9.sp, modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)) }
                            }
                        }
                    }
                }

                // Delegating to the shared MutableState means the focus listener below writes
                // straight into promptHasFocus, where the caller can read it.
                var isPromptFocused by promptHasFocus
                Box(contentAlignment = Alignment.TopStart) {
                    // The field shows promptValue directly, and each edit is written straight back
                    // to that shared state.
                    OutlinedTextField(
                        promptValue.value,
                        {
                            promptValue.value = it
                            // Mention detection runs only when there is text and at least one
                            // reference URI. Otherwise the popup flag keeps its previous value, so
                            // for example deleting all text does not by itself close an open
                            // popup.
                            if (it.text.isNotEmpty() && referenceUris.value.isNotEmpty()) {
                                // The reference count is passed so the check can take the valid
                                // number range into account.
                                showReferenceMentions.value = it.hasActiveReferenceMention(referenceUris.value.size)
                            }
                        },
                        placeholder = {
                            Text(
                                if (usesBuiltInInputModes) {
                                    // Lists only the media types the built-in API accepts. The
                                    // placeholder then either says no uploads are used or names
                                    // the supported types joined with the Chinese enumeration
                                    // comma.
                                    val refParts = buildList {
                                        if (supportsBuiltInReferenceImages) add("图片")
                                        if (supportsBuiltInReferenceVideos) add("视频")
                                        if (supportsBuiltInReferenceAudios) add("音频")
                                    }
                                    val refText = if (refParts.isEmpty()) "描述你想生成的视频内容（不上传素材） …" else "描述你想生成的视频内容（上传${refParts.joinToString("、")}，输入@可关联） …"
                                    // Durations are sorted before joining, so [10, 5] becomes
                                    // "5s，10s" whatever the configured order. An empty list yields
                                    // an empty string.
                                    val durationHint = builtInDurations.sorted().joinToString("，") { "${it}s" }
                                    // Three cases. With no durations only the generic structure is
                                    // shown. With one duration, say [5], the hint leads with "5s"
                                    // as a fixed length. With several it asks the user to pick a
                                    // pacing from the listed values.
                                    val structureHint = when {
                                        durationHint.isEmpty() -> "结构：主体/场景，动作/过程，决定性变化，镜头/转场"
                                        builtInDurations.size == 1 -> "结构：${durationHint}视频，主体/场景，动作/过程，决定性变化，镜头/转场"
                                        else -> "结构：按${durationHint}选择节奏，主体/场景，动作/过程，决定性变化，镜头/转场"
                                    }
                                    // Adds a mode-specific tip only for the two built-in modes;
                                    // any other h3Mode value adds nothing.
                                    val modeHint = when (h3Mode.value) {
                                        "FIRST/LAST FRAME" -> "；首帧尾帧可不同"
                                        "REFERENCE" -> "；先填参数再输入内容指令"
                                        else -> ""
                                    }
                                    "$refText；${builtInVideoOptionsAscii(ratioOptions, resolutionOptions, builtInDurations)}$modeHint；$structureHint"
                                } else "描述你想生成的视频内容  …"
                            )
                        },
                        visualTransformation = QuickVideoReferenceVisualTransformation(accentGreen),
                        singleLine = false,
                        maxLines = 8,
                        shape = RoundedCornerShape(12.dp),
                        colors = videoFieldColors(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 112.dp, max = 180.dp)
                            .bringIntoViewRequester(promptBringIntoViewRequester)
                            .onFocusChanged { focus ->
                                isPromptFocused = focus.isFocused
                            }
                    )
                    // Mention picker anchored to the prompt box. It shows three groups in this
                    // order: attached references, history videos, then generated images. Numbering
                    // does not follow that order, because generated images take the numbers right
                    // after the references.
                    DropdownMenu(
                        expanded = showReferenceMentions.value,
                        onDismissRequest = { showReferenceMentions.value = false },
                        modifier = Modifier.background(darkBackground2)
                    ) {
                        // Reference entries are numbered by list position, matching the "@图N"
                        // badges on the attachment tiles.
                        referenceUris.value.forEachIndexed { index, uri ->
                            DropdownMenuItem(
                                leadingIcon = {
                                    when (referenceMediaKind(context, uri)) {
                                        // 72-pixel thumbnail for a 26dp leading icon, again
                                        // without crossfade so the menu does not flicker as it
                                        // opens.
                                        ReferenceMediaKind.Image -> AsyncImage(
                                            model = ImageRequest.Builder(context)
                                                .data(uri)
                                                .size(72)
                                                .allowHardware(true)
                                                .crossfade(false)
                                                .build(),
                                            contentDescription = null,
                                            modifier = Modifier
                                                .size(26.dp)
                                                .clip(RoundedCornerShape(5.dp)),
                                            contentScale = ContentScale.Crop
                                        )
                                        // Audio gets a note icon and everything else that is not
                                        // an image gets the play icon, the same split used in the
                                        // attachment row.
                                        ReferenceMediaKind.Audio -> Icon(Icons.Default.MusicNote, contentDescription = null, tint = accentGreen, modifier = Modifier.size(26.dp))
                                        else -> Icon(Icons.Default.PlayArrow, contentDescription = null, tint = accentGreen, modifier = Modifier.size(26.dp))
                                    }
                                },
                                text = {
                                    Column {
                                        // Remove internal markers and storage directory from display name
                                        val rawLabel = if (uri.scheme == "filesystem" && uri.host == "generated-videos") {
                                            // The history name map is keyed by the full URI
                                            // string. If it has no entry, the last path segment is
                                            // used, and if there is none a generic label is used.
                                            extraVideoHistoryNames[uri.toString()] ?: uri.lastPathSegment ?: "视频素材"
                                        } else {
                                            // Other URIs use the content resolver's display name
                                            // when available. The last fallback uses the 1-based
                                            // index so every row still has text.
                                            context.queryDisplayName(uri) ?: uri.lastPathSegment ?: "附件${index + 1}"
                                        }
                                        // The "{video}" prefix is dropped, then only the part
                                        // after the last "/" is kept. So "{video}clips/a.mp4"
                                        // shows "a.mp4", while "clips/" would leave a blank name
                                        // and so keeps "clips/" unchanged.
                                        val displayLabel = rawLabel
                                            .removePrefix("{video}")
                                            .let { it.substringAfterLast("/").ifBlank { it } }
                                        Text("@图${index + 1}", color = textPrimary, fontWeight = FontWeight.SemiBold)
                                        Text(displayLabel, color = textSecondary, fontSize = 11.sp, maxLines = 1)
                                    }
                                },
                                onClick = {
                                    val mention = "@图${index + 1}"
                                    val v = promptValue.value.text
                                    val start = promptValue.value.selection.start.coerceIn(0, v.length)
                                    val before = v.substring(0, start)
                                    val atIndex = before.lastIndexOf('@')
                                    val end = (start + 5).coerceAtMost(v.length)
                                    // 查找 @ 后紧跟的当前引用 token（如 @图12），支持插入至末尾的情况
                                    val tokenEnd: Int? = if (atIndex >= 0) {
                                        // The search window runs from the '@' to at most five
                                        // characters past the caret, so a token is recognised only
                                        // if it ends within that window.
                                        val afterAt = v.substring(atIndex, minOf(end, v.length))
                                        val regex = Regex("@图\\d+")
                                        // On a match the end offset is turned back into an
                                        // absolute, exclusive index into v. For "hello @图1" with
                                        // the caret at 9, '@' is at 6, the match covers 0..2 of
                                        // the window, and tokenEnd is 2 + 6 + 1 = 9. If there is
                                        // no "@图" match, the fallback accepts an '@' followed only
                                        // by digits up to the window end.
                                        regex.find(afterAt)?.range?.endInclusive?.plus(atIndex)?.plus(1)
                                            ?: if (end > atIndex + 1 && v.substring(atIndex + 1, end).all { it.isDigit() }) end else null
                                    } else null
                                    val next = when {
                                        // An existing token is replaced in place. In the example
                                        // above "hello @图1" becomes "hello @图2" when the second
                                        // entry is picked, and any text after the token is kept.
                                        atIndex >= 0 && tokenEnd != null -> v.substring(0, atIndex) + mention + v.substring(tokenEnd)
                                        // With an '@' but no recognised token, the text up to and
                                        // including that '@' is kept and the mention is appended
                                        // after it. Anything after the '@' is dropped.
                                        atIndex >= 0 -> v.substring(0, atIndex + 1) + mention
                                        else -> v.substring(0, start) + mention + v.substring(start)
                                    }
                                    promptValue.value = TextFieldValue(next, selection = TextRange(next.length))
                                    showReferenceMentions.value = false
                                }
                            )
                        }
                        // Read once so both the history-video numbering and the generated-image
                        // section use the same count.
                        val generated = generatedHistoryImages.value

                        // Pairs the map's keys and values in the map's iteration order, and that
                        // order decides the numbering of history videos.
                        val historyVideos = extraVideoHistoryNames.entries.mapIndexed { _, it -> it.key to it.value }
                        if (extraVideoHistoryNames.isNotEmpty()) {
                            historyVideos.forEachIndexed { index, (uriStr, storedName) ->
                                val label = storedName
                                // History videos are numbered after every reference and generated
                                // image. With 2 references and 3 generated images, the first
                                // history video is "@图6".
                                val globalIndex = referenceUris.value.size + generated.size + index + 1
                            // History entries show the stored name as is and a fixed play icon; no
                            // thumbnail is loaded for them.
                            DropdownMenuItem(
                                leadingIcon = {
                                        Icon(Icons.Default.PlayArrow, contentDescription = null, tint = accentGreen, modifier = Modifier.size(26.dp))
                                    },
                                    text = {
                                        Column {
                                            // The label shows the same global number that a click
                                            // inserts into the prompt.
                                            Text("@图$globalIndex", color = textPrimary, fontWeight = FontWeight.SemiBold)
                                            Text(label, color = textSecondary, fontSize = 11.sp, maxLines = 1)
                                        }
                                    },
                                    onClick = {
                                        val mention = "@图$globalIndex"
                                        val v = promptValue.value.text
                                        val start = promptValue.value.selection.start.coerceIn(0, v.length)
                                        val before = v.substring(0, start)
                                        val atIndex = before.lastIndexOf('@')
                                        val end = (start + 5).coerceAtMost(v.length)
                                        val tokenEnd: Int? = if (atIndex >= 0) {
                                            val afterAt = v.substring(atIndex, minOf(end, v.length))
                                            val regex = Regex("@图\\d+")
                                            // Same token lookup as for reference entries. Only the
                                            // inserted number differs, coming from globalIndex
                                            // instead of the list position.
                                            regex.find(afterAt)?.range?.endInclusive?.plus(atIndex)?.plus(1)
                                                ?: if (end > atIndex + 1 && v.substring(atIndex + 1, end).all { it.isDigit() }) end else null
                                        } else null
                                        val next = when {
                                            // Token replacement, the bare-'@' case and insertion
                                            // at the caret work as in the reference entries above.
                                            atIndex >= 0 && tokenEnd != null -> v.substring(0, atIndex) + mention + v.substring(tokenEnd)
                                            atIndex >= 0 -> v.substring(0, atIndex + 1) + mention
                                            else -> v.substring(0, start) + mention + v.substring(start)
                                        }
                                        promptValue.value = TextFieldValue(next, selection = TextRange(next.length))
                                        showReferenceMentions.value = false
                                    }
                                )
                            }
                        }
                        // Generated images are numbered straight after the references. With 2
                        // references the first generated image is "@图3".
                        generated.forEachIndexed { index, item ->
                            val globalIndex = referenceUris.value.size + index + 1
                            DropdownMenuItem(
                                leadingIcon = {
                                    item.localUri()?.let {
                                        // A generated item with no local URI shows no leading icon
                                        // at all, and the row still shows its number and name.
                                        AsyncImage(
                                            model = ImageRequest.Builder(context)
                                                .data(it)
                                                .size(72)
                                                .allowHardware(true)
                                                .crossfade(false)
                                                .build(),
                                            contentDescription = null,
                                            modifier = Modifier
                                                .size(26.dp)
                                                .clip(RoundedCornerShape(5.dp)),
                                            contentScale = ContentScale.Crop
                                        )
                                    }
                                },
                                text = {
                                    Column {
                                        Text("@图$globalIndex", color = textPrimary, fontWeight = FontWeight.SemiBold)
                                        // The secondary line shows the item's task name instead of
                                        // a file name.
                                        Text(item.displayTaskName(), color = textSecondary, fontSize = 11.sp, maxLines = 1)
                                    }
                                },
                                onClick = {
                                    val mention = "@图$globalIndex"
                                    val v = promptValue.value.text
                                    val start = promptValue.value.selection.start.coerceIn(0, v.length)
                                    val before = v.substring(0, start)
                                    val atIndex = before.lastIndexOf('@')
                                    val end = (start + 5).coerceAtMost(v.length)
                                    val hasOldMention = atIndex >= 0 &&
                                        end > atIndex + 1 &&
                                        v.substring(atIndex + 1, end).all { it.isDigit() }
                                    val next = when {
                                        // This lookup differs from the other two groups. It counts
                                        // as a mention only an '@' followed purely by digits up to
                                        // the window end, and it always cuts at end. For "a @12"
                                        // with the caret at 5, "12" is all digits, so the text
                                        // becomes "a " plus the new mention.
                                        atIndex >= 0 && hasOldMention -> v.substring(0, atIndex) + mention + v.substring(end)
                                        // Any other '@' before the caret keeps the text through
                                        // that '@', appends the mention and drops whatever
                                        // followed.
                                        atIndex >= 0 -> v.substring(0, atIndex + 1) + mention
                                        else -> v.substring(0, start) + mention + v.substring(start)
                                    }
                                    promptValue.value = TextFieldValue(next, selection = TextRange(next.length))
                                    showReferenceMentions.value = false
                                }
                            )
                        }
                    }
                }
        }
    }
}
