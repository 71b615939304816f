/*
 * Content-type function that returns null for any item, so no item gets its own content type.
 */
package com.calsatec.ui.screens

object NoContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
