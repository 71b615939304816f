/*
 * Passes an offset of +1 to the move handler when invoked.
 */
package com.calsatec.ui.screens

internal class TimelineClipCardMoveDown(
    private val onMove: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        onMove(1)
    }
}
