/*
 * Orders reverse-prompt tasks newest first by createdAt, because the compareValues arguments are
 * swapped.
 */
package com.calsatec.data

import com.calsatec.model.ImageReverseTask

class ImageReverseTaskSaveComparator : Comparator<ImageReverseTask> {
    override fun compare(o1: ImageReverseTask, o2: ImageReverseTask): Int {
        return compareValues(o2.createdAt, o1.createdAt)
    }
}
