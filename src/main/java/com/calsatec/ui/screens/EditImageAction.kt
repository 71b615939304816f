/*
 * Fixes one image into the edit callback, yielding a parameterless handler.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedImage

/**
 * 编辑处理器
 */
internal class EditImageAction(
    private val onEdit: (GeneratedImage) -> Unit,
    private val image: GeneratedImage
) : () -> Unit {
    override fun invoke() = onEdit(image)
}
