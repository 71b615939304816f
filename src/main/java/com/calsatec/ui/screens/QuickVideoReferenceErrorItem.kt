/*
 * Shows the reference error text as a lazy-list item in the theme's accent red at 12 sp, so it
 * stands out from the surrounding content.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.accentRed

internal class QuickVideoReferenceErrorItem(
    private val referenceError: String
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        Text(
            text = referenceError,
            color = accentRed,
            fontSize = 12.sp
        )
    }
}
