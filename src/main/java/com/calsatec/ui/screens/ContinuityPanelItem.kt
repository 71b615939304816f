/*
 * Lazy-list item content that renders a ContinuityPanel for the issues captured at construction.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ContinuityPanelItem(private val issues: List<ContinuityIssue>) {
    @Composable
    fun LazyItemScope.Content() {
        ContinuityPanel(issues)
    }
}
