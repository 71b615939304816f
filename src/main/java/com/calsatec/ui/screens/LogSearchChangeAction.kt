/*
 * Callback that writes each new search text into the logSearch state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class LogSearchChangeAction(
    private val logSearch: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        logSearch.value = value
    }
}
