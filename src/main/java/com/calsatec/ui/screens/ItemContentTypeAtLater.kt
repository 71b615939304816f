/*
 * Wraps a crossinline contentType in a lambda that reads items by index.
 */
package com.calsatec.ui.screens

@Suppress("NOTHING_TO_INLINE")
private inline fun ItemContentTypeAtLater(crossinline contentType: (Any?) -> Any?, items: List<Any?>) =
    { i: Int -> contentType(items[i]) }
