/*
 * Binds one fixed transition name, so invoking it reports that name to the change callback.
 */
package com.calsatec.ui.screens

internal class TimelineClipCardSelectTransition(
    private val onTransitionChanged: (String) -> Unit,
    private val transition: String
) : () -> Unit {
    override fun invoke() {
        onTransitionChanged(transition)
    }
}
