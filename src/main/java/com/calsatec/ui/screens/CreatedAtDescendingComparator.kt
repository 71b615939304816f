/*
 * Orders shot video candidates by createdAt so that the newest comes first.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ShotVideoCandidate

internal class CreatedAtDescendingComparator : Comparator<ShotVideoCandidate> {
  override fun compare(o1: ShotVideoCandidate, o2: ShotVideoCandidate): Int {
    // Passing o2 before o1 reverses the natural ascending order of compareValues.
    return compareValues(o2.createdAt, o1.createdAt)
  }
}
