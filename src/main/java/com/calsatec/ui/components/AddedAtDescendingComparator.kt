/*
 * Orders library assets newest first by comparing b's addedAt against a's.
 */
package com.calsatec.ui.components

import com.calsatec.data.LibraryAsset

internal class AddedAtDescendingComparator<T> : Comparator<LibraryAsset> {
    override fun compare(a: LibraryAsset, b: LibraryAsset): Int = compareValues(b.addedAt, a.addedAt)
}
