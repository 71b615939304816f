package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.calsatec.data.PublicModelGroup
import com.calsatec.model.ApiConfig

/**
 * Emits built-in configs, each run preceded by its group heading, then user-added entries under
 * their own heading.
 */
private class ModelPickerContent(
    private val filteredBuiltIns: List<ApiConfig>,
    private val filteredCustom: List<ImagePickerEntry>,
    private val modelGroups: Map<String, PublicModelGroup>,
    private val selectedApiId: String?,
    private val onSelect: (String, String) -> Unit,
    private val selectedApiModel: String?,
    private val defaultModel: Pair<String, String>?,
    private val modelNotes: MutableState<Map<String, String>>,
    private val onSetDefault: (String, String) -> Unit,
    private val editingNoteEntry: MutableState<ImagePickerEntry?>,
    private val noteDraft: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        if (filteredBuiltIns.isNotEmpty()) {
            filteredBuiltIns.forEachIndexed { index, config ->
                val group = modelGroups[config.billingModelKey]
                // A group heading is shown only where the group changes from the previous entry
                if (group?.id?.isNotBlank() == true && (index == 0 || group.id != modelGroups[filteredBuiltIns[index - 1].billingModelKey]?.id)) {
                    lazyListScope.item(key = "group:${group.id}", content = ModelGroupHeaderContent(group))
                }
                // Config ids serve as item keys, so they must be unique across the whole list.
                lazyListScope.item(key = config.id, content = ModelItemContent(config, selectedApiId, onSelect))
            }
        }
        if (filteredCustom.isNotEmpty()) {
            // The heading appears only when there are custom entries; an empty list below adds no
            // rows.
            lazyListScope.item(key = "custom-models-heading", content = CustomModelsHeading)
        }
        val customModels = filteredCustom
        // An entry counts as selected only when both api id and model match, since one api can
        // list several models.
        lazyListScope.items(
            customModels,
            key = ImagePickerEntryKey,
        ) { entry ->
            ModelItemRow(
                label = if (entry.api.name.isBlank()) entry.model else "${entry.api.name} · ${entry.model}",
                subtitle = modelNotes.value[entry.favoriteKey].orEmpty(),
                selected = selectedApiId == entry.api.id && selectedApiModel == entry.model,
                isDefault = defaultModel == entry.api.id to entry.model,
                onSetDefault = SetDefaultAction(onSetDefault, entry),
                showRemove = false,
                onRemove = ModelItemNoOpAction,
                onEditNote = EditNoteAction(entry, editingNoteEntry, modelNotes, noteDraft),
                onClick = SelectModelAction(onSelect, entry),
            )
        }
    }
}
