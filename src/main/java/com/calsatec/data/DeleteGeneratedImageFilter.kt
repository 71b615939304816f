/*
 * Returns a new list without every image whose id equals the given id, keeping the others in
 * order.
 */
package com.calsatec.data

import com.calsatec.model.GeneratedImage

private class DeleteGeneratedImageFilter(
    private val id: String,
) : (List<GeneratedImage>) -> List<GeneratedImage> {
    override fun invoke(images: List<GeneratedImage>): List<GeneratedImage> {
        return images.filter { it.id != id }
    }
}
