/*
 * Does nothing when invoked. Because it is private, it can be used only within its own file.
 */
package com.calsatec.ui.screens

private object SettingsScreenNoOp2 : () -> Unit {
    override fun invoke() = Unit
}
