/*
 * Opens the bound library asset with the stored context each time it is invoked.
 */
package com.calsatec.ui.components

import android.content.Context
import com.calsatec.data.LibraryAsset

internal class OpenLibraryFileAction(
    private val context: Context,
    private val asset: LibraryAsset
) : () -> Unit {
    override fun invoke() {
        openLibraryFile(context, asset)
    }
}
