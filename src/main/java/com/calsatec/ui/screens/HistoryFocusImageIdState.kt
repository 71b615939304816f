/*
 * Factory that creates a new mutable string state, starting empty, on each call.
 */
package com.calsatec.ui.screens

private val HistoryFocusImageIdState: () -> androidx.compose.runtime.MutableState<String> = {
    androidx.compose.runtime.mutableStateOf("")
}
