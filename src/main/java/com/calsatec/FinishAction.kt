/*
 * Ends the given activity by calling finish each time this callable is invoked.
 */
package com.calsatec

private class FinishAction(
    private val activity: MainActivity,
) : () -> kotlin.Unit {
    override fun invoke() = activity.finish()
}
