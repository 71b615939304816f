/*
 * Index-to-key adapter: looks up the match item, then applies the key function.
 */
package com.calsatec.ui.screens

class ProjectAssetMatchItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
