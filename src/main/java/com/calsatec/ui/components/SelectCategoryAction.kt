/*
 * Sets the category filter to the one category this action was built with.
 */
package com.calsatec.ui.components

import androidx.compose.runtime.MutableState

private class SelectCategoryAction(
    private val category: String,
    private val selectedCategoryState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { selectedCategoryState.value = category }
}
