/*
 * Delete action for a row revealed by swiping.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableFloatState

internal class SwipeRevealDeleteAction(
    private val onRevealedItemChange: (String?) -> Unit,
    private val onDelete: () -> Unit,
    private val revealPx: MutableFloatState
) : () -> Unit by {
    /**
     * Closes the reveal and clears the revealed item before the delete callback runs.
     */
    revealPx.floatValue = 0f
    onRevealedItemChange(null)
    onDelete()
}
