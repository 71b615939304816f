package com.calsatec.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class BgmPickAction(
    val bgmPicker: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override operator fun invoke() {
        bgmPicker.launch("audio/*")
    }
}
