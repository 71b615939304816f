/*
 * Function object that forwards each invocation to the given onMove callback.
 */
package com.calsatec.ui.components

internal class MoveAction(
    private val onMove: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onMove()
    }
}
