/*
 * Adapts a key function that takes an index and a Uri into one that takes only an index, by
 * looking up the Uri at that index.
 */
package com.calsatec.ui.screens

import android.net.Uri

private class ReferenceImageItemKeys(
    private val key: (Int, Uri) -> Any,
    private val items: List<Uri>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
