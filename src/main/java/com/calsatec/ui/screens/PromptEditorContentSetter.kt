/*
 * Wraps a MutableState as a callback that replaces the stored text with each string passed in.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function1

internal class PromptEditorContentSetter(private val content: MutableState<String>) :
  Function1<String, Unit> {
  override fun invoke(it: String) {
    content.value = it
  }
}
