/*
 * Returns the wrapped list's size each time it is invoked.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedImage

/**
 * 分页器页数 lambda
 */
internal class ImageCount(
    private val images: List<GeneratedImage>
) : () -> Int {
    override fun invoke(): Int = images.size
}
