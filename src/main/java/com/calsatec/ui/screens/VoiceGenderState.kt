/*
 * Remembers the voice gender choice as a string, empty by default, and restores it through
 * rememberSaveable.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun rememberVoiceGenderState(): MutableState<String> = rememberSaveable { mutableStateOf("") }
