/*
 * Builds the asset to save from the form state and passes it to onSave, with the name trimmed.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ProjectAsset
import java.util.UUID

private class SaveAssetAction(
    private val onSave: (ProjectAsset) -> Unit,
    private val original: ProjectAsset?,
    private val category: String,
    private val nameState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // One timestamp serves both createdAt and updatedAt, so a new asset gets equal values. An
        // existing original keeps its id and createdAt.
        val now = System.currentTimeMillis()
        onSave(
            (original ?: ProjectAsset(
                id = UUID.randomUUID().toString(),
                createdAt = now
            )).copy(
                name = nameState.value.trim(),
                category = category,
                updatedAt = now
            )
        )
    }
}
