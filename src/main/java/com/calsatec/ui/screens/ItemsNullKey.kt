/*
 * A shared function that ignores its argument and always returns null as the key.
 */
package com.calsatec.ui.screens

object ItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
