/*
 * A single shared function that returns null for every item, whatever it is passed.
 */
package com.calsatec.ui.screens

object ItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
