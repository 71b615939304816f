/*
 * Factory that creates a new mutable Boolean state starting false.
 */
package com.calsatec.ui.screens

private val IsGenerationLogExpandedState: () -> androidx.compose.runtime.MutableState<Boolean> = {
    androidx.compose.runtime.mutableStateOf(false)
}
