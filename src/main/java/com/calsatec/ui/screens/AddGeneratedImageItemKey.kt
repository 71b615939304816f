/*
 * Looks up the string at an index and returns its key; an out-of-range index throws.
 */
package com.calsatec.ui.screens

private class AddGeneratedImageItemKey(private val key: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
