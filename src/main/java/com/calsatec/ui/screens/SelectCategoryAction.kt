/*
 * Click handler that stores its category in the shared selection, which imports read.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class SelectCategoryAction(
    private val category: String,
    private val selectedCategory: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = category
    }
}
