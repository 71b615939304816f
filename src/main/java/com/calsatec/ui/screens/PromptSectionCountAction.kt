/*
 * File-private callback object that takes an Int and ignores it.
 */
package com.calsatec.ui.screens

private object PromptSectionCountAction : (Int) -> Unit {
    override fun invoke(it: Int) = Unit
}
