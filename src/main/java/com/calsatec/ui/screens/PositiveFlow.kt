/*
 * Flow of Int that re-emits only strictly positive values from its upstream and drops zero and
 * negatives. The upstream is collected only when this flow itself is collected.
 */
package com.calsatec.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class PositiveFlow(
    private val upstream: Flow<Int>
) : Flow<Int> {
    override suspend fun collect( // ktlint-disable standard:function-signature
        collector: FlowCollector<Int>,
    ) {
        upstream.collect(object : FlowCollector<Int> {
            override suspend fun emit(value: Int) {
                // Example: an upstream of 3, 0, -2, 5 reaches the collector as 3, 5.
                if (value > 0) collector.emit(value)
            }
        })
    }
}
