/*
 * Stores which avatar target was requested, then opens the system content picker limited to
 * images.
 */
package com.calsatec.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class AvatarTargetPicker(
    private val avatarPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val avatarPickTarget: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(target: String) {
        // The target is set before launch, so it is already in state when the picker result comes
        // back.
        avatarPickTarget.value = target
        avatarPickerLauncher.launch("image/*")
    }
}
