package com.calsatec.data

import com.calsatec.model.GeneratedImage

/**
 * Ids compare as strings in descending order, so "9" precedes "10".
 */
class GeneratedImageTaskIdComparator(
    private val primary: Comparator<GeneratedImage>,
) : Comparator<GeneratedImage> {
    override fun compare(o1: GeneratedImage, o2: GeneratedImage): Int {
        // Ties fall back to the server task id, or the local id when that is blank.
        return primary.compare(o1, o2)
            .takeIf { it != 0 }
            ?: compareValues(
                o2.serverTaskId.ifBlank { o2.id },
                o1.serverTaskId.ifBlank { o1.id },
            )
    }
}
