/*
 * Clears the category filter by setting the selection to null, which means all categories.
 */
package com.calsatec.ui.components

import androidx.compose.runtime.MutableState

internal class SelectAllCategoryAction(private val selectedCategoryState: MutableState<String?>) :
    () -> Unit {
    override fun invoke() { selectedCategoryState.value = null }
}
