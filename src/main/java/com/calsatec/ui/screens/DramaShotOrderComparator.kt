/*
 * Sorts ascending by StoryboardShot order; any element that is not a shot throws
 * ClassCastException.
 */
package com.calsatec.ui.screens

import com.calsatec.model.StoryboardShot
import kotlin.comparisons.compareValues

class DramaShotOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as StoryboardShot).order, (b as StoryboardShot).order)
}
