/*
 * Draws white text inside a RowScope with the size of the selectedIds set; reading the state here
 * recomposes the label when the set changes.
 */
package com.calsatec.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

private class SelectedCountLabel(
    private val selectedIds: MutableState<Set<String>>
) {
    @Composable
    operator fun RowScope.invoke() {
        Text("添加所选${selectedIds.value.size}项", color = Color.White)
    }
}
