/*
 * Wraps the delete callback with a fixed image, giving a no-argument handler.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedImage

/**
 * 删除处理器
 */
internal class DeleteImageAction(
    private val onDeleteImage: (GeneratedImage) -> Unit,
    private val image: GeneratedImage
) : () -> Unit {
    override fun invoke() = onDeleteImage(image)
}
