/*
 * Adapts a per-item content-type function into a lookup by index over the given list.
 */
package com.calsatec.ui.screens

class CharacterContentTypeFactory<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
