/*
 * Click callback that stores its captured type string in the filter state, selecting that filter.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class SetFilterAction(
    private val type: String,
    private val filter: MutableState<String>
) : Function0<Unit> {

    override fun invoke() {
        filter.value = type
    }
}
