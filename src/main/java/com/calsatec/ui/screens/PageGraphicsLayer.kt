/*
 * Returns a graphics-layer block that applies the shared zoom and pan only to the pager's current
 * page. Neighbouring pages stay unscaled and unshifted while the user swipes between them.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

fun pageGraphicsLayer(
    pageIndex: Int,
    pagerState: PagerState,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState
): GraphicsLayerScope.() -> Unit = {
    if (pageIndex == pagerState.currentPage) {
        scaleX = scale.floatValue
        scaleY = scale.floatValue
        translationX = offsetX.floatValue
        translationY = offsetY.floatValue
    }
}
