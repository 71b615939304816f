/*
 * A shared callback that does nothing when invoked.
 */
package com.calsatec.ui.screens

internal object SettingsScreenNoOp1 : () -> Unit {
    override fun invoke() = Unit
}
