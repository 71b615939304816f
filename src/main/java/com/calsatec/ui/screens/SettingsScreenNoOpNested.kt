/*
 * Does nothing when invoked. It is private to its own file.
 */
package com.calsatec.ui.screens

private object SettingsScreenNoOpNested : () -> Unit {
    override fun invoke() = Unit
}
