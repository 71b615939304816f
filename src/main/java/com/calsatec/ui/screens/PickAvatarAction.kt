package com.calsatec.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import kotlin.Unit

internal class PickAvatarAction(
    private val avatarPicker: ManagedActivityResultLauncher<String, Uri?>
) : Function0<Unit> {

    override fun invoke() {
        // Limits the picker to image MIME types; a cancelled pick yields null.
        avatarPicker.launch("image/*")
    }
}
