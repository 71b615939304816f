/*
 * Shows a fullscreen dialog that pages through a list of generated images, with one set of zoom,
 * pan and viewport state kept at the top and handed to every page's content. Each page change
 * resets that shared zoom and then reports the new index and image to the optional callbacks. The
 * dialog's window setup and insets handling run as effects built by helper functions. The copy,
 * save and delete buttons get their click lambdas from factory helpers bound to the image now
 * shown. onFullscreenImageViewerPage writes the current page back into the request, so a later
 * composition opens on that page.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.calsatec.model.GeneratedImage

/**
 * The fullscreen image viewer: a pager over request.images starting at request.startIndex, with
 * pinch zoom and pan (FullscreenPagerContent), and controls to close, copy the model and prompt,
 * save to the album and, when onDeleteImage is given, delete. The controls hide while zoomed.
 */
@Composable
fun FullscreenImageOverlay(
    request: FullscreenImageViewerRequest,
    onDismiss: () -> Unit,
    onDeleteImage: ((GeneratedImage) -> Unit)? = null,
    onPageChanged: ((Int) -> Unit)? = null,
    onSaveImage: (GeneratedImage) -> Unit,
    onCurrentImageChanged: ((GeneratedImage) -> Unit)? = null
) {
    val images = request.images
    // An empty list shows nothing. This return must come before the pager state, because with no
    // images lastIndex is -1 and coerceIn(0, -1) would throw.
    if (images.isEmpty()) return
    // Keyed on the image list, so a new list builds a new pager. The start index is clamped into
    // range: with 5 images, startIndex 7 opens page 4 and -2 opens page 0.
    val pagerState = remember(images) {
        androidx.compose.foundation.pager.PagerState(request.startIndex.coerceIn(0, images.lastIndex)) { images.size }
    }
    // The zoom and offset state is shared by all pages rather than kept per page, which is why it
    // must be reset whenever the page changes.
    val scale = remember { mutableStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    // Filled in pixels by onSizeChanged on the root Box and passed to each page's content.
    val viewportWidth = remember { mutableFloatStateOf(0f) }
    val viewportHeight = remember { mutableFloatStateOf(0f) }
    val showViewerControls = remember { mutableStateOf(true) }
    val showZoomHint = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current

    // Keyed on the current page, so this also runs on first composition and reports the start
    // page. The zoom is reset before the callbacks run.
    LaunchedEffect(pagerState.currentPage) {
        // Each page starts unzoomed.
        fullscreenImageViewerResetState(scale, offsetX, offsetY, showViewerControls)
        onPageChanged?.invoke(pagerState.currentPage)
        images.getOrNull(pagerState.currentPage)?.let { onCurrentImageChanged?.invoke(it) }
    }
    // Restarts zoomHintTimeout each time the hint flag changes value.
    LaunchedEffect(showZoomHint.value) { zoomHintTimeout(showZoomHint) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        val view = LocalView.current
        // The window is taken from the view's parent when that parent is a DialogWindowProvider.
        // Otherwise it is null, and the null is still passed to both helpers.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        // SideEffect runs after every successful recomposition, so the window setup is applied
        // again on each one.
        SideEffect(fullscreenImageViewerWindowSetup(dialogWindow))
        // Keyed on dialogWindow, so the insets effect is disposed and set up again if the window
        // instance changes.
        DisposableEffect(dialogWindow, effect = fullscreenImageViewerInsetsEffect(dialogWindow, view))

        // Falls back to the first image if the current page is past the end of the list, so the
        // controls always have an image to describe.
        val currentImage = images.getOrNull(pagerState.currentPage) ?: images.first()
        // Uses the display name, or modelName when it is blank, and drops blank parts. For
        // example, a blank display name, modelName "m1", quality "" and ratio "16:9" give "m1 ·
        // 16:9".
        val modelInfo = listOf(currentImage.displayModelName.ifBlank { currentImage.modelName }, currentImage.quality, currentImage.ratio)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .onSizeChanged {
                    viewportWidth.floatValue = it.width.toFloat()
                    viewportHeight.floatValue = it.height.toFloat()
                }
        ) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                // Swiping between pages is off while zoomed, so a pan does not turn the page.
                userScrollEnabled = scale.value <= 1f
            ) { page ->
                FullscreenPagerContent(
                    page = page,
                    pagerState = pagerState,
                    scale = scale,
                    showViewerControls = showViewerControls,
                    showZoomHint = showZoomHint,
                    viewportWidth = viewportWidth,
                    viewportHeight = viewportHeight,
                    offsetX = offsetX,
                    offsetY = offsetY,
                    scope = scope,
                    onDismiss = onDismiss,
                    images = images,
                )
            }
            // The hint is drawn centred over the image and does not depend on whether the controls
            // are visible.
            if (showZoomHint.value) {
                Text(
                    text = "双击恢复原始大小",
                    color = Color.White,
                    fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.Center)
                )
            }
            if (showViewerControls.value) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                        .padding(horizontal = 12.dp, vertical = 32.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Page numbers are shown 1-based, so page 0 of 5 reads "1 / 5".
                    Text("${pagerState.currentPage + 1} / ${images.size}", color = Color.White, fontSize = 14.sp)
                    TextButton(onClick = onDismiss) { Text("关闭", color = Color.White) }
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    if (modelInfo.isNotBlank()) {
                        Text(modelInfo, color = Color.White, fontSize = 12.sp, maxLines = 1)
                    }
                    if (currentImage.prompt.isNotBlank()) {
                        Text(currentImage.prompt, color = Color(0xFFCCCCCC), fontSize = 12.sp, maxLines = 3)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // These click lambdas capture the currentImage of this composition. A page
                        // change recomposes the dialog and rebuilds them for the new image.
                        TextButton(onClick = fullscreenImageOverlayCopy(clipboardManager, modelInfo, currentImage)) {
                            Text("复制", color = Color.White)
                        }
                        TextButton(onClick = fullscreenImageOverlaySave(onSaveImage, currentImage)) {
                            Text("保存到相册", color = Color.White)
                        }
                        // The delete button appears only when the caller passes a delete callback.
                        if (onDeleteImage != null) {
                            TextButton(onClick = fullscreenImageOverlayDelete(onDeleteImage, currentImage)) {
                                Text("删除", color = Color(0xFFFF6B6B))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Keeps the viewer's page in the root request, so the viewer opens on it again when recomposed.
 */
internal fun onFullscreenImageViewerPage(
    request: FullscreenImageViewerRequest,
    setRequest: (FullscreenImageViewerRequest?) -> Unit,
    setFullscreen: (Boolean) -> Unit,
    index: Int
) {
    // The request is replaced only when the index actually differs, so the same page does not
    // produce a new request object. setFullscreen(true) runs in either case.
    if (index != request.startIndex) setRequest(request.copy(startIndex = index))
    setFullscreen(true)
}
