package com.calsatec.ui.components

private class MoveAction(
    private val onMove: () -> Unit
) : () -> Unit {
    /**
     * Forwards to the supplied callback and adds no behaviour of its own.
     */
    override fun invoke() {
        onMove()
    }
}
