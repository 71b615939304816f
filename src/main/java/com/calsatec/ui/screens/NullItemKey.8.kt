/*
 * Gives every list item a null content type, whatever the item is.
 */
package com.calsatec.ui.screens

internal object NullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
