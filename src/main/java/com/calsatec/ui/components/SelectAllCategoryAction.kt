package com.calsatec.ui.components

import androidx.compose.runtime.MutableState

private class SelectAllCategoryAction(private val selectedCategoryState: MutableState<String?>) :
    () -> Unit {
    override fun invoke() { selectedCategoryState.value = null }
}
