/*
 * Hides the new-category input by clearing the shared flag; the typed name stays.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class AddGeneratedImageHideNewCategory(private val showNewCategory: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showNewCategory.value = false
    }
}
