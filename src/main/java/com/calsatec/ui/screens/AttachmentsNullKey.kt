/*
 * Key function that ignores the item it is given and always returns null.
 */
package com.calsatec.ui.screens

private object AttachmentsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
