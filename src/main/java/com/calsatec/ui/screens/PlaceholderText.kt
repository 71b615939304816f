/*
 * Builds a composable slot lambda that shows the given placeholder string in textTertiary color.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsatec.ui.theme.textTertiary

internal fun placeholderText(
    placeholder: String,
): @Composable () -> Unit = {
    Text(placeholder, color = textTertiary)
}
