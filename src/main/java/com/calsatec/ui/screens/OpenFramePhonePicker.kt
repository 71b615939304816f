package com.calsatec.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class OpenFramePhonePicker(
    private val framePhonePicker: ManagedActivityResultLauncher<String, Uri>,
    private val showFrameSourcePicker: MutableState<Boolean>
) : () -> Unit {
    /**
     * This launcher returns a single Uri; frameTarget is left untouched.
     */
    override fun invoke() {
        showFrameSourcePicker.value = false
        framePhonePicker.launch("image/*")
    }
}
