/*
 * Renders a heading and a horizontal row of chips for the ratio options inside a lazy list item.
 * Tapping a chip writes its option into the shared ratio state, and the chip equal to that value
 * is drawn as selected.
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

internal class QuickVideoRatioSection(
    private val ratioOptions: List<String>,
    private val ratio: MutableState<String>,
) {
    /**
     * Reads ratio.value during composition, so a change to that state recomposes the row and moves
     * the selection.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
                Text("画面比例", color = TextSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(7.dp))
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // Every chip reports the same content type, so the row can reuse any chip's
                    // layout for any other.
                    items(ratioOptions, contentType = { null }) { item ->
                        VideoChoiceChip(
                            label = videoParameterLabel(item),
                            selected = ratio.value == item,
                            onClick = remember(ratio, item) { { ratio.value = item } },
                        )
                    }
                }
    }
}
