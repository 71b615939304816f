/*
 * Renders one filter option's text at 12 sp. The text uses the theme's primary color when it
 * matches the current filter and the secondary text color otherwise.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.calsatec.ui.theme.textSecondary

internal class ChatFileExportOptionLabel(
    private val option: String,
    private val filterState: MutableState<String>
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        Text(
            option,
            color = if (filterState.value == option) MaterialTheme.colorScheme.primary else textSecondary,
            fontSize = 12.sp
        )
    }
}
