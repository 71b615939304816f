/*
 * Maps a list index to the key computed for the ProjectAsset at that index.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ProjectAsset

private class AssetItemKeyLookup(
    private val key: (ProjectAsset) -> Any?,
    private val items: List<ProjectAsset>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
