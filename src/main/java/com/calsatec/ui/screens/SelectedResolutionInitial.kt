package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Initial resolution selection of the text-to-image screen ("自动" = automatic).
internal val selectedResolutionInitial: () -> MutableState<String> = { mutableStateOf("自动") }
