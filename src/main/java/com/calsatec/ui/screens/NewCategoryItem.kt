/*
 * A lazy-list item with a full-width button that sets the shared showNewCategory flag. The button
 * is disabled while an import is running, so no new category can be requested mid-import.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class NewCategoryItem(
    private val showNewCategory: MutableState<Boolean>,
    private val isImporting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
            TextButton(
                onClick = { showNewCategory.value = true },
                enabled = !isImporting.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("新增大类") }
        }
}
