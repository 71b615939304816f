/*
 * Renders a public model group's heading in compact form as a single item of a lazy list.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calsatec.data.PublicModelGroup

internal class ModelGroupHeadingItem(
    private val group: PublicModelGroup
) {
    @Composable
    fun LazyItemScope.Content() {
        PublicModelGroupHeading(
            group = group,
            compact = true
        )
    }
}
