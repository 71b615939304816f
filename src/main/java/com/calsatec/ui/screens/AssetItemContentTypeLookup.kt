/*
 * Maps a list index to the content type of the ProjectAsset at that index in items.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ProjectAsset

private class AssetItemContentTypeLookup(
    private val contentType: (ProjectAsset) -> Any?,
    private val items: List<ProjectAsset>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
