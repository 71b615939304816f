/*
 * Supplies a new Compose string state, starting at "all", on every invocation.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object BatchFilterInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("all")
}
