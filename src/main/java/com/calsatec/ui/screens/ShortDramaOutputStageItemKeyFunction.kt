package com.calsatec.ui.screens

/**
 * Turns a per-item key selector into an index lookup; the index must lie within items.
 */
class ShortDramaOutputStageItemKeyFunction<T>(private val key: Function1<T, Any?>, private val items: List<T>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
