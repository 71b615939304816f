/*
 * Wraps the rename callback with a fixed image, giving a no-argument handler.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedImage

/**
 * 重命名处理器
 */
internal class RenameImageAction(
    private val onRename: (GeneratedImage) -> Unit,
    private val image: GeneratedImage
) : () -> Unit {
    override fun invoke() = onRename(image)
}
