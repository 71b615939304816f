/*
 * Name-field change handler that keeps at most the first 160 characters and clears any shown
 * submit error.
 */
package com.calsatec.ui.screens

private class AddToVideoLibraryNameChange(
    private val videoName: androidx.compose.runtime.MutableState<String>,
    private val submitError: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        videoName.value = it.take(160)
                submitError.value = ""
    }
}
