/*
 * Stores the chosen asset category string in shared state, replacing whatever category was
 * selected before.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class SelectAssetCategory(
    private val selectedAssetCategory: MutableState<String>
) : (String) -> Unit {
    override fun invoke(category: String) {
        selectedAssetCategory.value = category
    }
}
