package com.calsatec.ui.components

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class LaunchPhoneImport(private val phoneImportLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>) : Function0<Unit> {
    override fun invoke() {
        phoneImportLauncher.launch(arrayOf("*/*"))
    }
}
