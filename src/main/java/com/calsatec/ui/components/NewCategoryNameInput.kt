/*
 * Stores each typed category name in state, keeping at most its first 16 characters.
 */
package com.calsatec.ui.components

import androidx.compose.runtime.MutableState

internal class NewCategoryNameInput(private val newCategoryName: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        newCategoryName.value = value.take(16)
    }
}
