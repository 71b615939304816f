/*
 * Factory that creates a new mutable string state that starts empty.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.mutableStateOf

private val NegativePromptState: () -> androidx.compose.runtime.MutableState<String> = { mutableStateOf("") }
