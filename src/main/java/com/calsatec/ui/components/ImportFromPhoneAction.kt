/*
 * Starts the system document picker for import; the picked Uri list goes to whatever callback the
 * launcher was registered with.
 */
package com.calsatec.ui.components

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class ImportFromPhoneAction(
    private val phoneImportLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) : () -> Unit {
    override fun invoke() { phoneImportLauncher.launch(arrayOf("*/*")) }
}
