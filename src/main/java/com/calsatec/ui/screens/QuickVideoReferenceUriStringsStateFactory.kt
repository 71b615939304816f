/*
 * Creates a new Compose state holding a list of strings, starting as an empty list rather than
 * null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object QuickVideoReferenceUriStringsStateFactory : () -> MutableState<List<String>> {
    override fun invoke(): MutableState<List<String>> =
        mutableStateOf<List<String>>(emptyList<String>())
}
