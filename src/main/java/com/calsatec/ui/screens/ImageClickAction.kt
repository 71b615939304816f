/*
 * Captures one image so the click callback can be invoked with no arguments.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedImage

/**
 * 图片点击处理器
 */
internal class ImageClickAction(
    private val onImageClick: (GeneratedImage) -> Unit,
    private val image: GeneratedImage
) : () -> Unit {
    override fun invoke() = onImageClick(image)
}
