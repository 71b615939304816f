/*
 * Binds one image to a library callback, giving a no-argument handler.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedImage

/**
 * 添加到图库处理器
 */
internal class AddToLibraryAction(
    private val onAddToLibrary: (GeneratedImage) -> Unit,
    private val image: GeneratedImage
) : () -> Unit {
    override fun invoke() = onAddToLibrary(image)
}
