/*
 * A shared callback for generated images that ignores its argument and does nothing.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedImage

internal object ChatMediaPreviewDialogNoOp : (GeneratedImage) -> Unit {
    override fun invoke(it: GeneratedImage) = Unit
}
