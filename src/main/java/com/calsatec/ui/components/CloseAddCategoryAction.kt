/*
 * Clears the showAddCategory flag so the add-category prompt closes without adding anything.
 */
package com.calsatec.ui.components

import androidx.compose.runtime.MutableState

internal class CloseAddCategoryAction(
    private val showAddCategory: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAddCategory.value = false
    }
}
