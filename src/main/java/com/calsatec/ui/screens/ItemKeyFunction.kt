/*
 * Turns an index into a key by looking up the item and applying key.
 */
package com.calsatec.ui.screens

/**
 * 按索引取列表项 key 的 lambda
 */
internal class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
