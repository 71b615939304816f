/*
 * Composable single-line text field bound to the edited project name: it reads the shared state on
 * each recomposition and writes every keystroke back, so any holder of that state sees the edit at
 * once.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ShortDramaWorkspaceEditedNameField(
    private val editedProjectName: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        OutlinedTextField(
            value = editedProjectName.value,
            onValueChange = { editedProjectName.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("项目名称") },
            singleLine = true,
            colors = videoFieldColors()
        )
    }
}
