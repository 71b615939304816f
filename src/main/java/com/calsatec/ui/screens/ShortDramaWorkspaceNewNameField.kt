/*
 * Composable single-line text field bound to the name the create action reads; each keystroke
 * overwrites that shared state, and creating a project resets it to empty.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ShortDramaWorkspaceNewNameField(
    private val newProjectName: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        OutlinedTextField(
            value = newProjectName.value,
            onValueChange = { newProjectName.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("项目名称") },
            singleLine = true,
            colors = videoFieldColors()
        )
    }
}
