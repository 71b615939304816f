/*
 * Index-to-content-type adapter for the match lazy list, reading items by position.
 */
package com.calsatec.ui.screens

class ProjectAssetMatchItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
