/*
 * Binds one fixed duration value, so invoking it reports that duration to the change callback.
 */
package com.calsatec.ui.screens

internal class TimelineClipCardSelectDuration(
    private val onTransitionDurationChanged: (Int) -> Unit,
    private val duration: Int
) : () -> Unit {
    override fun invoke() {
        onTransitionDurationChanged(duration)
    }
}
