/*
 * Adapts a per-item content type function to the index-based form that lazy list items take.
 */
package com.calsatec.ui.screens

class RatioItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
