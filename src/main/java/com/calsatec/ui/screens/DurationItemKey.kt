/*
 * Maps a list index to the key computed for that duration item.
 */
package com.calsatec.ui.screens

class DurationItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? by { index -> key(items[index]) }
