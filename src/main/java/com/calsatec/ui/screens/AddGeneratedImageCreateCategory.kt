/*
 * Commits a new category: trims the typed name, stores it with AssetLibraryStore, and reloads the
 * library so the list shows it. It then selects that trimmed name, empties the input and hides the
 * new-category field.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.AssetLibraryData
import com.calsatec.data.AssetLibraryStore

private class AddGeneratedImageCreateCategory(private val context: Context, private val newCategoryName: MutableState<String>, private val library: MutableState<AssetLibraryData>, private val selectedCategory: MutableState<String>, private val showNewCategory: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        val name = newCategoryName.value.trim()
        AssetLibraryStore.addCategory(context, name)
        library.value = AssetLibraryStore.load(context)
        selectedCategory.value = name
        newCategoryName.value = ""
        showNewCategory.value = false
    }
}
