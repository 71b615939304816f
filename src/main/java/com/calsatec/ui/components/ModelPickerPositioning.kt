package com.calsatec.ui.components

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * Remembers a [LazyListState] that centers the row whose key equals the opening selection in
 * the viewport, once. The selection is captured via [remember] on first composition; the
 * positioning effect is keyed by [rowKeys] and is skipped as soon as it has succeeded once.
 *
 * Positioning waits for a measured layout holding as many items as [rowKeys], jumps to the
 * row's index with [LazyListState.scrollToItem], then waits for the row to become visible and
 * corrects with [scrollBy] so the row's center meets the viewport's center. A null selection
 * or one not present in [rowKeys] leaves the list where it is.
 */
@Composable
fun rememberModelPickerListState(
    rowKeys: List<String>,
    openingSelection: String?,
): LazyListState {
    val listState = rememberLazyListState()
    // Captured once, so later changes to openingSelection never retarget the list.
    val initialSelection = remember { openingSelection }
    val positioned = remember { mutableStateOf(false) }
    LaunchedEffect(rowKeys) {
        if (positioned.value) return@LaunchedEffect
        val selectedKey = initialSelection ?: return@LaunchedEffect
        val targetIndex = rowKeys.indexOf(selectedKey)
        if (targetIndex < 0) return@LaunchedEffect
        // Wait until this exact catalog has been applied and measured before scrolling to it.
        snapshotFlow { listState.layoutInfo }.first { layout ->
            layout.totalItemsCount == rowKeys.size &&
                layout.viewportEndOffset > layout.viewportStartOffset
        }
        listState.scrollToItem(targetIndex, scrollOffset = 0)
        // Wait until the target row is visible before centering it.
        val targeted = snapshotFlow { listState.layoutInfo }.first { layout ->
            layout.visibleItemsInfo.any { it.key == selectedKey }
        }
        // Cannot throw, since the awaited layout already contains this key.
        val target = targeted.visibleItemsInfo.first { it.key == selectedKey }
        val rowCenter = target.offset + target.size / 2f
        val viewportCenter = (targeted.viewportStartOffset + targeted.viewportEndOffset) / 2f
        // Row at offset 300 with size 100 centers at 350. In a 0..1000 viewport the center is 500,
        // so scrollBy(-150) scrolls back and brings the row down to the center.
        listState.scrollBy(rowCenter - viewportCenter)
        // Set only after centering succeeds; early returns leave it false so a later rowKeys can
        // still position.
        positioned.value = true
    }
    return listState
}
