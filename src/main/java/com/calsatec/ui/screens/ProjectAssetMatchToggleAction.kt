/*
 * Row-click callback that adds the match's key to the selected set, or removes it when already
 * selected, then reports the new set.
 */
package com.calsatec.ui.screens

import com.calsatec.data.ProjectAssetMatch

private class ProjectAssetMatchToggleAction(
    private val onSelectionChange: (Set<String>) -> Unit,
    private val selected: Boolean,
    private val selectedKeys: Set<String>,
    private val match: ProjectAssetMatch,
) : () -> Unit {
    override fun invoke() {
        onSelectionChange(
            if (selected) selectedKeys - match.key
            else selectedKeys + match.key,
        )
    }
}
