/*
 * Lays out the asset editor dialog body as a full-width column whose name field writes straight
 * into a name state owned by the caller. Each change goes through ProjectAssetEditorNameChange
 * into name.value, so the caller reads the edited name from the same MutableState it passed in.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Body of the project asset editor dialog: the name field followed by the generation prompts. */
internal class ProjectAssetEditorDialogContent(
    private val name: MutableState<String>,
    private val generationPrompts: List<MaterialGenerationPrompt>,
) {

    @Composable
    operator fun invoke() {
        // The height is capped at 420 dp, so a long prompt list cannot make the dialog taller than
        // that.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 420.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // The change handler is remembered per state object, so recomposition keeps the same
            // instance while name stays the same.
            OutlinedTextField(
                value = name.value,
                onValueChange = remember(name) { ProjectAssetEditorNameChange(name) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Name") },
                placeholder = { Text("Asset name") },
                singleLine = true,
                colors = assetFieldColors(),
            )
            MaterialGenerationPromptField(generationPrompts)
        }
    }
}
