/*
 * Composable label that draws one filter type string as 11sp text.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class FilterLabelContent(
    private val type: String
) {

    @Composable
    operator fun invoke() {
        Text(type, fontSize = 11.sp)
    }
}
