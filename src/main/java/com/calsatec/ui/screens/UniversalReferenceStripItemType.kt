/*
 * Reports a null content type for every index; reading the item still throws on an out-of-range
 * index.
 */
package com.calsatec.ui.screens

internal class UniversalReferenceStripItemType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
