package com.calsatec.ui.components

private class DeleteAction(
    private val onDelete: () -> Unit
) : () -> Unit {
    /**
     * Forwards to the supplied callback and adds no behaviour of its own.
     */
    override fun invoke() {
        onDelete()
    }
}
