/*
 * Key function that ignores its argument and always returns null.
 */
package com.calsatec.ui.screens

internal object ChatItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
