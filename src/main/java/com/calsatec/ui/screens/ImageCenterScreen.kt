/*
 * Hosts two image tabs, generation and image-to-prompt, under one header with a tab row. A
 * saveable state holder keyed by the tab index keeps each tab's state while the other is shown.
 * Prompts reach the generation tab through a saveable pending-prompt buffer, either from the
 * caller's incomingPrompt or from the image-to-prompt tab. Fullscreen image viewing is sent to the
 * caller's handler when one is given; otherwise it is drawn here as an overlay, and the local
 * fullscreen flag hides the header and tabs meanwhile.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.data.PreferencesManager
import com.calsatec.ui.components.AppScreenHeader
import com.calsatec.ui.components.AssetLibraryDialog
import com.calsatec.ui.theme.BackgroundPrimary
import com.calsatec.ui.theme.CardBackground
import com.calsatec.ui.theme.CardBorder
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.Purple800
import com.calsatec.ui.theme.TextSecondary

/**
 * Renders ImageToPromptHeaderState for the given preferences; the same composable fills the header
 * actions on tab 1 and is passed into ImageToPromptScreen as its headerActions.
 */
@Composable
private fun ImageToPromptHeaderActions(prefsManager: PreferencesManager) {
    ImageToPromptHeaderState(prefsManager)
}

/**
 * Both fullscreen paths call onFullscreenChanged, so the caller can react to the viewer whether it
 * is shown inline or by its own handler.
 */
@Composable
fun ImageCenterScreen(
    prefsManager: PreferencesManager,
    incomingPrompt: String = "",
    onIncomingPromptConsumed: () -> Unit = {},
    clearTrigger: Int = 0,
    onFullscreenChanged: (Boolean) -> Unit = {},
    onRequestFullscreenViewer: ((FullscreenImageViewerRequest) -> Unit)? = null
) {
    // List order is the tab index: 0 selects TextToImageScreen in the when below, and any other
    // index selects ImageToPromptScreen.
    val sections = remember { listOf("图片生成", "图片反推") }
    var selectedSection by rememberSaveable { mutableIntStateOf(0) }
    // Holds a prompt until TextToImageScreen consumes it and clears it through
    // onIncomingPromptConsumed; rememberSaveable keeps an unconsumed prompt across configuration
    // changes.
    var pendingPrompt by rememberSaveable { mutableStateOf("") }
    val stateHolder = rememberSaveableStateHolder()
    // Plain remember rather than rememberSaveable, so after activity recreation the flag and any
    // inline viewer request start out cleared.
    var isImageViewerFullscreen by remember { mutableStateOf(false) }
    var viewerRequest by remember { mutableStateOf<FullscreenImageViewerRequest?>(null) }
    val focusManager = LocalFocusManager.current
    var showAssetLibrary by remember { mutableStateOf(false) }

    if (showAssetLibrary) {
        AssetLibraryDialog(onDismiss = { showAssetLibrary = false })
    }

    // Keyed on incomingPrompt, so it runs only when the value changes; blank values are ignored.
    // For example, "cat" is copied into pendingPrompt, tab 0 is selected, and the caller is told
    // the prompt was taken. If the caller sends "cat" again without changing the value first, the
    // effect does not run again.
    LaunchedEffect(incomingPrompt) {
        if (incomingPrompt.isNotBlank()) {
            pendingPrompt = incomingPrompt
            selectedSection = 0
            onIncomingPromptConsumed()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundPrimary)
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // Header
            if (!isImageViewerFullscreen) {
                // The header and the tab row are left out while the inline viewer is fullscreen,
                // so the content box below takes the whole height.
                AppScreenHeader(
                    title = "AI 图片创作",
                    subtitle = if (selectedSection == 0) "生成图片与参考图创作" else "上传图片并分析提示词",
                    actions = {
                        if (selectedSection == 0) {
                            // The asset library button appears only on the generation tab; it sets
                            // the flag that shows AssetLibraryDialog above.
                            TextButton(onClick = { showAssetLibrary = true }) {
                                Text("素材库", fontSize = 11.sp, letterSpacing = 0.sp, maxLines = 1, softWrap = false)
                            }
                        }
                        if (selectedSection == 1) {
                            ImageToPromptHeaderActions(prefsManager = prefsManager)
                        }
                    }
                )
                // Tab 切换
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each tab gets weight 1f, so the two tabs split the row's width evenly, less
                    // the 8.dp gap.
                    sections.forEachIndexed { index, title ->
                        val isSelected = selectedSection == index
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(38.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(
                                    if (isSelected) Brush.linearGradient(
                                        colors = listOf(Purple700, Purple800)
                                    ) else Brush.linearGradient(
                                        colors = listOf(CardBackground, CardBackground)
                                    )
                                )
                                .border(
                                    width = 1.dp,
                                    color = if (isSelected) Color.Transparent else CardBorder,
                                    shape = RoundedCornerShape(10.dp)
                                )
                                .clickable {
                                    // Forces focus off first, so a text field in the outgoing tab
                                    // drops focus and the keyboard before that tab's content
                                    // leaves composition.
                                    focusManager.clearFocus(force = true)
                                    selectedSection = index
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = title,
                                color = if (isSelected) Color.White else TextSecondary,
                                fontSize = 13.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                            )
                        }
                    }
                }
            }

            // 内容区域
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // Keying saved state by selectedSection means switching tabs restores, rather than
                // resets, each tab's rememberSaveable values.
                stateHolder.SaveableStateProvider(selectedSection) {
                    when (selectedSection) {
                        0 -> {
                            // showFullscreenImageViewer is false, so TextToImageScreen does not
                            // draw its own viewer; it passes requests to onOpenImageFullscreen,
                            // and either the caller or the overlay at the end of this function
                            // shows them.
                            TextToImageScreen(
                                prefsManager = prefsManager,
                                incomingPrompt = pendingPrompt,
                                onIncomingPromptConsumed = { pendingPrompt = "" },
                                clearTrigger = clearTrigger,
                                onImageViewerFullscreenChanged = { active ->
                                    isImageViewerFullscreen = active
                                    onFullscreenChanged(active)
                                },
                                onOpenImageFullscreen = { request ->
                                    if (onRequestFullscreenViewer != null) {
                                        // With an external handler, the local flag and
                                        // viewerRequest are not changed, so the header stays
                                        // visible and no overlay is drawn here.
                                        onRequestFullscreenViewer(request)
                                    } else {
                                        isImageViewerFullscreen = true
                                        onFullscreenChanged(true)
                                        // A non-null request makes the overlay after the Column
                                        // compose; because it comes later in the Box, it is drawn
                                        // above the header and content.
                                        viewerRequest = request
                                    }
                                },
                                showFullscreenImageViewer = false
                            )
                        }
                        else -> {
                            // Using a prompt fills the pending buffer and switches to tab 0, where
                            // TextToImageScreen receives it as incomingPrompt. showHeader is false
                            // because this screen's header already shows the same actions.
                            ImageToPromptScreen(
                                prefsManager = prefsManager,
                                onUsePrompt = { prompt ->
                                    pendingPrompt = prompt
                                    selectedSection = 0
                                },
                                showHeader = false,
                                headerActions = { ImageToPromptHeaderActions(prefsManager = prefsManager) }
                            )
                        }
                    }
                }
            }
        }

        // 页面内全屏浏览（未提供 onRequestFullscreenViewer 时）
        viewerRequest?.let { request ->
            FullscreenImageOverlay(
                request = request,
                onDismiss = {
                    viewerRequest = null
                    isImageViewerFullscreen = false
                    onFullscreenChanged(false)
                },
                onDeleteImage = { image ->
                    val remaining = request.onDeleteImage(image)
                    viewerRequest = if (remaining.isEmpty()) null else request.copy(remaining, 0)
                    if (remaining.isEmpty()) {
                        // When the last image is deleted, viewerRequest becomes null and the flags
                        // are reset the same way as onDismiss. Otherwise the request is copied
                        // with the remaining list and 0 passed positionally, and the viewer stays
                        // open.
                        isImageViewerFullscreen = false
                        onFullscreenChanged(false)
                    }
                },
                onSaveImage = request.onSaveImage
            )
        }
    }
}
