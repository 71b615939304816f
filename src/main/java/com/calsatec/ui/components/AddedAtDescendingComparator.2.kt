/*
 * Orders library assets newest first by comparing addedAt with the operands swapped.
 */
package com.calsatec.ui.components

import com.calsatec.data.LibraryAsset

private class LibraryAssetAddedAtDescendingComparator<T> : Comparator<LibraryAsset> {
    override fun compare(a: LibraryAsset, b: LibraryAsset): Int {
        // Swapping b and a reverses natural order: for addedAt 5 and 3, the result is negative, so
        // 5 sorts first.
        return compareValues(b.addedAt, a.addedAt)
    }
}
