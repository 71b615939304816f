/*
 * Draws the add-category chip as the content of one lazy list item, keeping its click handler in
 * the composer's remembered slots. Each call either skips and keeps the last output, or draws a
 * chip that is never selected and whose click runs ShowAddCategoryAction on the two shared states.
 * The handler is rebuilt only when either state object differs from the one seen before, or when
 * nothing has been remembered yet.
 */
package com.calsatec.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class AddCategoryChipItem(
    private val newCategoryNameState: MutableState<String>,
    private val showAddCategoryState: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * The LazyItemScope receiver is not used; only the composer and the changed flags drive the
     * body.
     */
    override fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // When the masked changed flags match and the composer allows skipping, the previous
        // output is kept and nothing below runs.
        if ((`$changed` and 0x51) == 0x10 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            // Start and end are paired under the same isTraceInProgress check, so a trace section
            // is never left open.
            if (isTraceInProgress()) {
                traceEventStart(
                    -2033036374,
                    `$changed`,
                    -1,
                    "com.calsatec.ui.components.AssetLibraryPickerDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AssetLibraryDialogs.kt:629)",
                )
            }
            LibraryCategoryChip(
                label = "+ 新建分类",
                selected = false,
                onClick =
                    run {
                        // The replaceable group holds the remembered slot at a fixed place, so
                        // rememberedValue reads the same slot on each recomposition.
                        `$composer`.startReplaceableGroup(-1447913028)
                        // Uses or, not ||, so changed is called for both states every time and the
                        // composer's slot order stays the same.
                        val changed =
                            `$composer`.changed(newCategoryNameState) or
                                `$composer`.changed(showAddCategoryState)
                        var onClickAction = `$composer`.rememberedValue()
                        // Composer.Empty means nothing is stored yet, on first composition;
                        // otherwise the stored handler is reused and the chip gets the same
                        // instance.
                        if (changed || onClickAction === Composer.Empty) {
                            onClickAction =
                                ShowAddCategoryAction(
                                    newCategoryNameState,
                                    showAddCategoryState,
                                ).also {
                                    `$composer`.updateRememberedValue(it)
                                }
                        }
                        `$composer`.endReplaceableGroup()
                        // rememberedValue returns Any?, so the cast is unchecked; this slot only
                        // ever receives a ShowAddCategoryAction.
                        @Suppress("UNCHECKED_CAST")
                        (onClickAction as () -> Unit)
                    },
                modifier = null,
                `$composer`,
                54,
                8,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
