/*
 * A content-type function that ignores its item and always returns null.
 */
package com.calsatec.ui.screens

private object ItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
return null
}
}
