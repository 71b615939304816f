/*
 * Renders one page of a fullscreen image pager and wires its touch handling. The caller owns the
 * zoom, pan, viewport and visibility state holders and passes the same ones to every page. This
 * code hands them to viewerForEachGesture and to the double-tap handler built by viewerResetOnTap.
 * The graphics layer reads them at draw time, so only the current page shows the transform.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Size
import com.calsatec.model.GeneratedImage
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * State holders are passed rather than plain values so that reads happen inside the gesture and
 * draw lambdas, where they always see the latest zoom and pan.
 */
@Composable
internal fun PagerScope.FullscreenPagerContent(
    page: Int,
    pagerState: PagerState,
    scale: MutableState<Float>,
    showViewerControls: MutableState<Boolean>,
    showZoomHint: MutableState<Boolean>,
    viewportWidth: MutableFloatState,
    viewportHeight: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    images: List<GeneratedImage>,
) {
    // Both pointerInput blocks are keyed on page, so their gesture coroutines restart if this slot
    // is reused for another page.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(page) {
                // Gets the page index and pager state along with the shared holders.
                viewerForEachGesture(
                    pageIndex = page,
                    pagerState = pagerState,
                    scaleDelegate = scale,
                    showViewerControlsDelegate = showViewerControls,
                    showZoomHintDelegate = showZoomHint,
                    viewportWidthDelegate = viewportWidth,
                    viewportHeightDelegate = viewportHeight,
                    offsetXDelegate = offsetX,
                    offsetYDelegate = offsetY,
                )
            }
            .pointerInput(page) {
                // Double tap toggles zoom, a single tap closes the viewer.
                detectTapGestures(
                    onDoubleTap = viewerResetOnTap(
                        scope = scope,
                        scaleDelegate = scale,
                        offsetXDelegate = offsetX,
                        offsetYDelegate = offsetY,
                        showZoomHintDelegate = showZoomHint,
                        showViewerControlsDelegate = showViewerControls,
                    ),
                    onTap = { onDismiss() },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // getOrNull covers a page index past the list's end, for example page 3 of a two-image
        // list. In that case nothing is drawn, but the outer Box still receives taps.
        images.getOrNull(page)?.let { image ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Only the visible page follows the current zoom and pan.
                        if (page == pagerState.currentPage) {
                            // These values are read in the graphicsLayer block, so a zoom or pan
                            // change only redraws the layer and does not recompose. Pages that are
                            // not current keep the default scale of 1 and zero translation.
                            scaleX = scale.value
                            scaleY = scale.value
                            translationX = offsetX.floatValue
                            translationY = offsetY.floatValue
                        }
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // LocalContext is a composition local, so it is read here during composition for
                // ImageRequest.Builder.
                val context = LocalContext.current
                // A non-null localPath loads from that file, otherwise from url. Size.ORIGINAL
                // with exact precision decodes at full resolution, ContentScale.Fit keeps the
                // whole image inside the box, and crossfade is turned off.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(image.localPath?.let { File(it) } ?: image.url)
                        .size(Size.ORIGINAL)
                        .precision(Precision.EXACT)
                        .crossfade(false)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}
