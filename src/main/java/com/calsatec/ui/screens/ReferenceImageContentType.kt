/*
 * Returns null as the content type for every index, after reading the item there, so an
 * out-of-range index still throws.
 */
package com.calsatec.ui.screens

import android.net.Uri

private class ReferenceImageContentType(private val items: List<Uri>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
