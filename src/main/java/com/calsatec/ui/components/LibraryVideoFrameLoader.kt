/*
 * Suspending loader that returns a frame bitmap, or null, for the asset's path.
 */
package com.calsatec.ui.components

import android.graphics.Bitmap
import com.calsatec.data.LibraryAsset

internal class LibraryVideoFrameLoader(private val asset: LibraryAsset) {
    suspend operator fun invoke(): Bitmap? {
        return loadLibraryVideoFrame(asset.path)
    }
}
