/*
 * Orders generated images newest first by timestamp, because compareValues receives the second
 * argument first.
 */
package com.calsatec.data

import com.calsatec.model.GeneratedImage

class GeneratedImageTimestampComparator : Comparator<GeneratedImage> {
    override fun compare(o1: GeneratedImage, o2: GeneratedImage): Int {
        return compareValues(o2.timestamp, o1.timestamp)
    }
}
