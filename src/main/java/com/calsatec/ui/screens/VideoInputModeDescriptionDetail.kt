/*
 * Maps each parameter key to the display label that videoParameterLabel returns for it.
 */
package com.calsatec.ui.screens

internal object VideoInputModeDescriptionDetail : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = videoParameterLabel(it)
}
