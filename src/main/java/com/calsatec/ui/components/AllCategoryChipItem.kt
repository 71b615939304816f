/*
 * Draws the chip that clears the category filter, as the content of one lazy list item. It shows
 * as selected while selectedCategoryState holds null, and a click runs SelectAllCategoryAction to
 * set that null again. The click handler is kept in a replaceable group and is rebuilt only when
 * the state object changes or no value is stored yet.
 */
package com.calsatec.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class AllCategoryChipItem(private val selectedCategoryState: MutableState<String?>) :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Skips the body and keeps the previous output when the masked changed flags match and the
        // composer can skip.
        if ((`$changed` and 0x51) == 0x10 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1082889087,
                    `$changed`,
                    -1,
                    "com.calsatec.ui.components.AssetLibraryPickerDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AssetLibraryDialogs.kt:615)",
                )
            }
            LibraryCategoryChip(
                label = "全部",
                selected = selectedCategoryState.value == null,
                onClick =
                    run {
                        `$composer`.startReplaceableGroup(-1447913644)
                        // Only the state object's identity is checked here; a change to its value
                        // does not rebuild the handler.
                        val changed = `$composer`.changed(selectedCategoryState)
                        var onClickAction = `$composer`.rememberedValue()
                        if (changed || onClickAction === Composer.Empty) {
                            val value =
                                SelectAllCategoryAction(selectedCategoryState)
                            // The new handler is stored before it is returned, so the next
                            // recomposition finds it in the slot and skips construction.
                            `$composer`.updateRememberedValue(value)
                            onClickAction = value
                        }
                        `$composer`.endReplaceableGroup()
                        // The slot only ever holds a SelectAllCategoryAction, which is what makes
                        // this unchecked cast hold.
                        @Suppress("UNCHECKED_CAST")
                        (onClickAction as () -> Unit)
                    },
                modifier = null,
                `$composer`,
                6,
                8,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
