/*
 * Index-to-key lambda over items, with the key function marked crossinline.
 */
package com.calsatec.ui.screens

@Suppress("NOTHING_TO_INLINE")
private inline fun ItemKeyAtLater(crossinline key: (Any?) -> Any, items: List<Any?>) =
    { i: Int -> key(items[i]) }
