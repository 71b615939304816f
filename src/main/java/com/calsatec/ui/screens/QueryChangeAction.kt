/*
 * Returns a callback that writes each new query string into the given state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun QueryChangeAction(query: MutableState<String>): (String) -> Unit = { query.value = it }
