/*
 * Value-change callback that stores each new query string into shared state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class SetVoiceQuery(private val voiceQuery: MutableState<String>) : (String) -> Unit {
  override fun invoke(it: String) {
    voiceQuery.value = it
  }
}
