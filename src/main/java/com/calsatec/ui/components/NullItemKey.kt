/*
 * Key function that returns null for every item, whatever it is given.
 */
package com.calsatec.ui.components

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
