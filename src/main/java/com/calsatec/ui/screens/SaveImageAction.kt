/*
 * Binds one image to the save callback so it runs without arguments.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedImage

/**
 * 保存图片处理器
 */
internal class SaveImageAction(
    private val onSaveImage: (GeneratedImage) -> Unit,
    private val image: GeneratedImage
) : () -> Unit {
    override fun invoke() = onSaveImage(image)
}
