/*
 * Renders the task queue header and a horizontally scrolling row of filter pills for the batch
 * list. Each pill pairs a stored filter value with a label. A pill is marked selected when the
 * shared batchFilter state equals its value, and clicking it writes that value back. So exactly
 * one pill shows selected whenever the state holds one of the four values, and none does
 * otherwise.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calsatec.model.VideoGenerationBatch

internal class ShortDramaBatchQueue(
    private val batches: List<VideoGenerationBatch>,
    private val batchFilter: MutableState<String>
) {
    @Composable operator fun invoke(scope: LazyItemScope) {
        GenerationSectionHeader("任务队列", "批次之间独立保存，可暂停、继续、取消或失败重试")
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only the first label embeds a count, taken from batches.size; with 3 batches, that
            // label ends in 3.
            for ((value, label) in listOf(
                "all" to "全部 ${batches.size}",
                "active" to "进行中",
                "completed" to "已完成",
                "attention" to "需处理"
            )) {
                val selected = batchFilter.value == value
                // Keyed on batchFilter and value, so each pill keeps its own handler across
                // recompositions.
                GenerationPill(label, selected, remember(batchFilter, value) { ShortDramaBatchFilterOnClick(value, batchFilter) })
            }
        }
    }
}
