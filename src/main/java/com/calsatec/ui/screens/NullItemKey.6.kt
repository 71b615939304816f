/*
 * Item-key function that maps every item, including null, to null.
 */
package com.calsatec.ui.screens

private object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
