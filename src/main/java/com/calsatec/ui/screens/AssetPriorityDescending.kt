/*
 * Orders assets by priority from highest to lowest by swapping the arguments to compareValues.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ProjectAsset

private class AssetPriorityDescending<T> : Comparator<ProjectAsset> {
    override fun compare(a: ProjectAsset, b: ProjectAsset): Int = compareValues(b.priority, a.priority)
}
