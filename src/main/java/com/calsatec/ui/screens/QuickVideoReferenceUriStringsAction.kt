/*
 * Replaces the list held in a Compose state with the list passed in, storing that same list
 * object.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class QuickVideoReferenceUriStringsAction(
    private val quickVideoReferenceUriStrings: MutableState<List<String>>
) : (List<String>) -> Unit {
    override fun invoke(it: List<String>) {
        quickVideoReferenceUriStrings.value = it
    }
}
