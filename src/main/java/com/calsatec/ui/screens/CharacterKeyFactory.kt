/*
 * Turns a per-item key function into a lookup by index over the given list.
 */
package com.calsatec.ui.screens

class CharacterKeyFactory<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
