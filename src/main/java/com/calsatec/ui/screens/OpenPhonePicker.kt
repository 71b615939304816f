package com.calsatec.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class OpenPhonePicker(
    private val phonePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val showSourcePicker: MutableState<Boolean>
) : () -> Unit {
    /**
     * Closes the chooser, then launches with an image filter; results arrive as a list of URIs.
     */
    override fun invoke() {
        showSourcePicker.value = false
        phonePicker.launch("image/*")
    }
}
