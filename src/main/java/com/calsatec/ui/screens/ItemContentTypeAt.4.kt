/*
 * Adapts a per-item content-type lambda into a lookup by list index.
 */
package com.calsatec.ui.screens

@Suppress("NOTHING_TO_INLINE")
private inline fun ItemContentTypeAt(contentType: (Any?) -> Any?, items: List<Any?>) =
    { i: Int -> contentType(items[i]) }
