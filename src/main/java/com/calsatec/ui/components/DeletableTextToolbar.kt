/*
 * Provides a floating text-selection bar for Compose text, with Delete, Copy, Paste and Select
 * all. ProvideDeletableTextToolbar puts DeletableTextToolbar into LocalTextToolbar when enabled,
 * and puts a no-op toolbar there otherwise. Compose calls showMenu with the callbacks that are
 * available. The toolbar stores them and packs their presence into a bitmask. It then either
 * starts one floating ActionMode on the host view or invalidates the open one for only what
 * changed. The ActionMode callback compares menuSignature with appliedMenuSignature to decide
 * whether to rebuild the menu, and it reads selectionRect for placement.
 */
package com.calsatec.ui.components

import android.os.SystemClock
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus

/**
 * These item ids are matched in onActionItemClicked, so all four must stay distinct.
 */
private const val MENU_DELETE = 0x00485940

private const val MENU_COPY = 0x00485941

private const val MENU_PASTE = 0x00485942

private const val MENU_SELECT_ALL = 0x00485943

@Composable
fun ProvideDeletableTextToolbar(
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    // Keyed on the view, so a different host view gets its own toolbar and action mode.
    val toolbar = remember(view) { DeletableTextToolbar(view) }
    // Disabling closes any open bar at once. onDispose hides the bar whenever either key changes
    // or the provider leaves composition.
    DisposableEffect(toolbar, enabled) {
        if (!enabled) {
            toolbar.dismissImmediately()
        }
        onDispose {
            toolbar.dispose()
        }
    }
    // While disabled, showMenu calls reach HiddenTextToolbar, so no menu appears.
    CompositionLocalProvider(
        LocalTextToolbar provides if (enabled) toolbar else HiddenTextToolbar,
        content = content
    )
}

class DeletableTextToolbar(
    private val view: View
) : TextToolbar {
    private var onCopyRequested: (() -> Unit)? = null
    private var onPasteRequested: (() -> Unit)? = null
    private var onCutRequested: (() -> Unit)? = null
    private var onSelectAllRequested: (() -> Unit)? = null
    private var selectionRect: Rect = Rect.Zero
    private var actionMode: ActionMode? = null
    /**
     * Holds -1 while no menu is built. actionSignature only returns 0 to 15, so -1 never matches
     * and forces a rebuild.
     */
    private var appliedMenuSignature = -1
    private var menuSignature = 0

    override var status: TextToolbarStatus = TextToolbarStatus.Hidden
        private set

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?
    ) {
        // Both change flags are computed before the fields are overwritten, because each one
        // compares against the previous value.
        val rectChanged = selectionRect != rect
        // For example, offering only copy and select all gives 1 or 8 = 9.
        val newSignature = actionSignature(
            canCopy = onCopyRequested != null,
            canPaste = onPasteRequested != null,
            canDelete = onCutRequested != null,
            canSelectAll = onSelectAllRequested != null
        )
        val menuChanged = newSignature != menuSignature
        selectionRect = rect
        this.onCopyRequested = onCopyRequested
        this.onPasteRequested = onPasteRequested
        this.onCutRequested = onCutRequested
        this.onSelectAllRequested = onSelectAllRequested
        menuSignature = newSignature

        val existing = actionMode
        if (existing == null) {
            // startActionMode can return null. Status then stays Hidden, and the next showMenu
            // tries to start the bar again.
            actionMode = view.startActionMode(callback, ActionMode.TYPE_FLOATING)
            status = if (actionMode == null) TextToolbarStatus.Hidden else TextToolbarStatus.Shown
        } else {
            // invalidate leads to onPrepareActionMode, which rebuilds the menu because the
            // signatures now differ. invalidateContentRect makes the bar query onGetContentRect
            // again.
            if (menuChanged) existing.invalidate()
            if (rectChanged) existing.invalidateContentRect()
            status = TextToolbarStatus.Shown
        }
    }

    override fun hide() {
        actionMode?.finish()
        actionMode = null
        // State is reset here directly, so the toolbar reads as hidden as soon as hide returns.
        appliedMenuSignature = -1
        status = TextToolbarStatus.Hidden
    }

    fun dismissImmediately() {
        hide()
    }

    fun dispose() {
        hide()
    }

    private val callback = object : ActionMode.Callback2() {
        override fun onCreateActionMode(
            mode: ActionMode,
            menu: Menu
        ): Boolean {
            // Recording the signature here makes a later onPrepareActionMode skip the rebuild
            // until showMenu changes the action set.
            rebuildMenu(menu)
            appliedMenuSignature = menuSignature
            return true
        }

        override fun onPrepareActionMode(
            mode: ActionMode,
            menu: Menu
        ): Boolean {
            // 动作集合未变时不重建菜单
            if (appliedMenuSignature == menuSignature) return false
            rebuildMenu(menu)
            appliedMenuSignature = menuSignature
            return true
        }

        override fun onActionItemClicked(
            mode: ActionMode,
            item: MenuItem
        ): Boolean = when (item.itemId) {
            // Delete, Copy and Paste close the bar. Select all keeps it open and refreshes its
            // position for the larger selection. A null callback is simply skipped.
            MENU_DELETE -> { deleteSelection(); mode.finish(); true }
            MENU_COPY -> { onCopyRequested?.invoke(); mode.finish(); true }
            MENU_PASTE -> { onPasteRequested?.invoke(); mode.finish(); true }
            MENU_SELECT_ALL -> { onSelectAllRequested?.invoke(); mode.invalidateContentRect(); true }
            else -> false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // The identity check stops a stale mode's teardown from clearing a newer mode.
            if (actionMode === mode) actionMode = null
            appliedMenuSignature = -1
            status = TextToolbarStatus.Hidden
        }

        override fun onGetContentRect(
            mode: ActionMode,
            sourceView: View,
            outRect: android.graphics.Rect
        ) {
            // toInt truncates the float edges, so a left edge of 10.7 becomes 10.
            outRect.set(
                selectionRect.left.toInt(),
                selectionRect.top.toInt(),
                selectionRect.right.toInt(),
                selectionRect.bottom.toInt()
            )
        }
    }

    private fun rebuildMenu(menu: Menu) {
        menu.clear()
        // The order argument fixes the display sequence as Delete, Copy, Paste, Select all. Delete
        // is offered only when a cut callback exists.
        if (onCutRequested != null) addItem(menu, MENU_DELETE, "删除", 0)
        if (onCopyRequested != null) addItem(menu, MENU_COPY, "复制", 1)
        if (onPasteRequested != null) addItem(menu, MENU_PASTE, "粘贴", 2)
        if (onSelectAllRequested != null) addItem(menu, MENU_SELECT_ALL, "全选", 3)
    }

    private fun addItem(menu: Menu, id: Int, label: String, order: Int) {
        // Keeps every item on the bar itself rather than in an overflow menu.
        menu.add(0, id, order, label).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_ALWAYS
        )
    }

    // 向当前焦点视图（无焦点时为 view 本身）发送 DEL 按键事件；未被处理时回退到剪切
    private fun deleteSelection() {
        val eventTime = SystemClock.uptimeMillis()
        val target = view.rootView.findFocus() ?: view
        val keyDown = KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0)
        val keyUp = KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0)
        // Only the key-down result decides the fallback. The key-up result is ignored.
        val dispatched = target.dispatchKeyEvent(keyDown)
        target.dispatchKeyEvent(keyUp)
        if (!dispatched) onCutRequested?.invoke()
    }

    // 可用动作的位掩码；变化时需让已开启的动作条重建菜单
    private fun actionSignature(
        canCopy: Boolean,
        canPaste: Boolean,
        canDelete: Boolean,
        canSelectAll: Boolean
    ): Int {
        // Each action sets its own bit, so every combination maps to a unique value from 0 to 15.
        return (if (canCopy) 1 else 0) or
            (if (canPaste) 2 else 0) or
            (if (canDelete) 4 else 0) or
            (if (canSelectAll) 8 else 0)
    }
}

/** A text toolbar that never shows, for places where the selection menu is turned off. */
private object HiddenTextToolbar : TextToolbar {
    override val status: TextToolbarStatus = TextToolbarStatus.Hidden

    /**
     * Ignoring the call keeps status permanently Hidden.
     */
    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) = Unit

    override fun hide() = Unit
}
