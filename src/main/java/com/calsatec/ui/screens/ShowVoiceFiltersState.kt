/*
 * Remembers whether the voice filters are expanded, starting collapsed, and restores the value
 * after recreation through rememberSaveable.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun rememberVoiceFiltersExpandedState(): MutableState<Boolean> = rememberSaveable { mutableStateOf(false) }
