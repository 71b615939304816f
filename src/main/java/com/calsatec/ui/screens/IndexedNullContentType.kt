/*
 * Gives every index a null content type, yet still reads the item, so an out-of-range index
 * throws.
 */
package com.calsatec.ui.screens

private class IndexedNullContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val item = items[index]
        return null
    }
}
