/*
 * Saves a typed category name cut to 16 characters; a 20-character input keeps its first 16.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class AddGeneratedImageNewCategoryNameChanged(private val newCategoryName: MutableState<String>) : (String) -> Unit {
    override fun invoke(p1: String) {
        newCategoryName.value = p1.take(16)
    }
}
