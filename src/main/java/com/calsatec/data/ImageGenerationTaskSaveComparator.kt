/*
 * Orders image generation tasks newest first by createdAt, because the compareValues arguments are
 * swapped.
 */
package com.calsatec.data

import com.calsatec.model.ImageGenerationTask

class ImageGenerationTaskSaveComparator : Comparator<ImageGenerationTask> {
    override fun compare(o1: ImageGenerationTask, o2: ImageGenerationTask): Int {
        return compareValues(o2.createdAt, o1.createdAt)
    }
}
