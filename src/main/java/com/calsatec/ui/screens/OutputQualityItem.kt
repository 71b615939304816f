/*
 * Lazy-list item content that renders OutputQualityCard for the preflight held at construction.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class OutputQualityItem(
    private val preflight: OutputPreflight,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        OutputQualityCard(preflight)
    }

}
