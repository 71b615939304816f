/*
 * Boolean callback that ignores every value it receives and does nothing.
 */
package com.calsatec.ui.screens

private object NoOpBooleanHandler : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
