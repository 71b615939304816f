/*
 * Wraps a flow collector and forwards only values whose integer part is above zero.
 */
package com.calsatec.ui.screens

import kotlinx.coroutines.flow.FlowCollector

private class PositiveCollector<T>(
    private val collector: FlowCollector<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values are read as Number and truncated by toInt, so 0.5 becomes 0 and is dropped.
        if ((value as Number).toInt() > 0) collector.emit(value)
    }
}
