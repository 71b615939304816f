/*
 * Copies the current category selection into the removal-confirmation state; a null selection
 * writes null there.
 */
package com.calsatec.ui.components

import androidx.compose.runtime.MutableState

internal class RemoveCategoryClick(private val selectedCategoryState: MutableState<String?>, private val removeCategoryConfirmState: MutableState<String?>) : Function0<Unit> {
    override fun invoke() {
        removeCategoryConfirmState.value = selectedCategoryState.value
    }
}
