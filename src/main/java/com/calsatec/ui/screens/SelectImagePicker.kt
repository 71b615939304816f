/*
 * Callback that switches the picker state to image and clears any previous search text.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
private class SelectImagePicker(
    private val picker: MutableState<String>,
    private val search: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        picker.value = "image"
        search.value = ""
    }
}
