/*
 * Factory that creates a new mutable float state starting at zero.
 */
package com.calsatec.ui.screens

private val HistoryButtonOffsetState: () -> androidx.compose.runtime.MutableFloatState = {
    androidx.compose.runtime.mutableFloatStateOf(0f)
}
