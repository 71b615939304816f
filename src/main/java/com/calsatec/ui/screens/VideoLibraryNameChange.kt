/*
 * Change handler that writes each new string into the captured name state through the file-private
 * assigning lambda.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private val videoLibraryDialogLambda52Lambda50: (MutableState<String>, String) -> Unit = { state, value -> state.value = value }

internal class VideoLibraryNameChange(private val name: MutableState<String>) : (String) -> Unit {
  override fun invoke(p1: String) {
    videoLibraryDialogLambda52Lambda50(name, p1)
  }
}
