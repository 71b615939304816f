/*
 * Adds the typed category name through AssetLibraryStore, reloads the library into state, then
 * hides the add-category prompt.
 */
package com.calsatec.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.AssetLibraryData
import com.calsatec.data.AssetLibraryStore

internal class AddCategoryAction(
    private val context: Context,
    private val newCategoryName: MutableState<String>,
    private val library: MutableState<AssetLibraryData>,
    private val showAddCategory: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        AssetLibraryStore.addCategory(context, newCategoryName.value)
        // Reload after adding, so library state shows the new category.
        library.value = AssetLibraryStore.load(context)
        showAddCategory.value = false
    }
}
