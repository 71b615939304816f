/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.calsatec.ui.screens

@Suppress("NOTHING_TO_INLINE")
private inline fun ItemKeyAt(key: (Any?) -> Any, items: List<Any?>) =
    { i: Int -> key(items[i]) }
