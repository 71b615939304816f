/*
 * Shows a close icon only while the shared query has non-whitespace text. Tapping it resets the
 * query to empty, which removes the button on the next recomposition.
 */
package com.calsatec.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SearchClearButton(private val searchQuery: MutableState<String>) {
    @Composable
    operator fun invoke() {
        if (searchQuery.value.isNotBlank()) {
            IconButton(onClick = { searchQuery.value = "" }) { Icon(Icons.Default.Close, contentDescription = "清空搜索") }
        }
    }
}
