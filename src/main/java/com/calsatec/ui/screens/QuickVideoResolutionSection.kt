/*
 * Shows the clarity options as a labelled, horizontally scrolling row of chips within a lazy list
 * item, in the same way as the ratio row. A tap stores the chip's option in the shared resolution
 * state, and the chip equal to that value appears selected.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.TextSecondary

internal class QuickVideoResolutionSection(
    private val resolutionOptions: List<String>,
    private val resolution: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
                Text("清晰度", color = TextSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(7.dp))
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // Each click lambda is remembered per resolution state and option, so
                    // recomposition keeps the same instance instead of creating a new one for
                    // every chip.
                    items(resolutionOptions, contentType = { null }) { item ->
                        VideoChoiceChip(
                            label = videoParameterLabel(item),
                            selected = resolution.value == item,
                            onClick = remember(resolution, item) { { resolution.value = item } },
                        )
                    }
                }
    }
}
