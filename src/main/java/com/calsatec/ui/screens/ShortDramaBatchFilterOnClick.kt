/*
 * Click handler that writes its fixed filter value into the shared batch filter state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ShortDramaBatchFilterOnClick(
    private val value: String,
    private val batchFilter: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        batchFilter.value = value
    }
}
