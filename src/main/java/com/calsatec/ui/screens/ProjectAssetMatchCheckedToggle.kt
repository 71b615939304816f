/*
 * Checkbox callback that flips one match's key in the selected set.
 */
package com.calsatec.ui.screens

import com.calsatec.data.ProjectAssetMatch

private class ProjectAssetMatchCheckedToggle(
    private val onSelectionChange: (Set<String>) -> Unit,
    private val selected: Boolean,
    private val selectedKeys: Set<String>,
    private val match: ProjectAssetMatch,
) : (Boolean) -> Unit {
    /**
     * Decides from the captured selected flag and ignores checked: with keys {a,b} and a selected,
     * the result is {b}.
     */
    override fun invoke(checked: Boolean) {
        onSelectionChange(
            if (selected) selectedKeys - match.key
            else selectedKeys + match.key,
        )
    }
}
