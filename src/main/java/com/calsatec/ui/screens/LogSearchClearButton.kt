/*
 * Clear button for the log search field, which empties the search text when pressed.
 */
package com.calsatec.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LogSearchClearButton(
    private val logSearch: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The button appears only while the search holds non-whitespace text, so empty or
        // spaces-only input shows no button.
        if (logSearch.value.isNotBlank()) {
            IconButton(
                onClick = { logSearch.value = "" },
                content = { Icon(Icons.Default.Clear, contentDescription = null) }
            )
        }
    }
}
