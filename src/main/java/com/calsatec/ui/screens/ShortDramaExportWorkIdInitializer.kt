/*
 * Supplies a new Compose state that holds an empty string, used as the initial export work id.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShortDramaExportWorkIdInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
