/*
 * File-private callback object that does nothing when invoked with no arguments.
 */
package com.calsatec.ui.screens

private object PromptSectionAction : () -> Unit {
    override fun invoke() = Unit
}
