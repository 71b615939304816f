/*
 * Adapts a per-item key function to an index lookup into items.
 */
package com.calsatec.ui.screens

class RatioItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
