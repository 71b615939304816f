/*
 * Opens the add dialog, first setting the editor kind to the kind currently shown.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal fun AddMediaApiAction(
    currentKind: MediaApiKind,
    editorKind: MutableState<MediaApiKind>,
    showAddDialog: MutableState<Boolean>
) {
    editorKind.value = currentKind
    showAddDialog.value = true
}
