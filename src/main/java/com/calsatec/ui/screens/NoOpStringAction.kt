/*
 * A (String) -> Unit callback that ignores its argument, for slots needing no action.
 */
package com.calsatec.ui.screens

internal object NoOpStringAction : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
