/*
 * Looks up items[index] and returns its key. An out-of-range index throws.
 */
package com.calsatec.ui.screens

class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
