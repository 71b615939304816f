/*
 * A private callback that does nothing. It is visible only inside its own file.
 */
package com.calsatec.ui.screens

private object SettingsScreenNoOp3 : () -> Unit {
    override fun invoke() = Unit
}
