/*
 * Orders storyboard shots ascending by their order field, using compareValues.
 */
package com.calsatec.data

import com.calsatec.model.StoryboardShot

class ShotOrderComparator : Comparator<StoryboardShot> {
    override fun compare(a: StoryboardShot, b: StoryboardShot): Int = compareValues(a.order, b.order)
}
