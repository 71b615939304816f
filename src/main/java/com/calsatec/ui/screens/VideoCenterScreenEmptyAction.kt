/*
 * A no-argument callback that does nothing, for places that require a () -> Unit but need no
 * action.
 */
package com.calsatec.ui.screens

private object VideoCenterScreenEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
