/*
 * Renders model-selection lists with Jetpack Compose. ModelPickerContent narrows a list of model
 * names by a search query and shows each one as a radio row that writes the chosen name into a
 * shared selectedModel state. ImageModelPickerContent adds items to a lazy list: built-in configs,
 * with a heading wherever the group changes, and then custom entries under their own heading. Both
 * read state holders passed in by the caller, so edits to the query, selection or notes show up on
 * the next recomposition.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Divider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary
import androidx.compose.foundation.lazy.LazyListScope
import com.calsatec.data.PublicModelGroup
import com.calsatec.model.ApiConfig

internal class ModelPickerContent(
    private val modelSearchQuery: MutableState<String>,
    private val modelList: MutableState<List<String>>,
    private val selectedModel: MutableState<String>,
) {
    /**
     * As a ColumnScope extension operator, a caller inside a Column can call the instance like a
     * function, and it reads all three states each time it composes.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // A blank or whitespace-only query shows the whole list. Otherwise the match is a
        // case-insensitive substring test, so the query "GPT" keeps both "gpt-4o" and "my-gpt".
        val filtered = if (modelSearchQuery.value.isBlank()) {
            modelList.value
        } else {
            modelList.value.filter {
                it.contains(modelSearchQuery.value, ignoreCase = true)
            }
        }

        // This branch covers both an empty modelList and a query that matches nothing.
        if (filtered.isEmpty()) {
            Text(
                "没有匹配的模型",
                modifier = Modifier.padding(16.dp),
                color = textTertiary,
                fontSize = 13.sp
            )
        } else {
            // The 360dp cap makes a long list scroll inside the picker rather than push the
            // surrounding layout down.
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                // Rows are keyed by the model name itself. LazyColumn needs distinct keys, so the
                // list must not repeat a name.
                items(
                    filtered,
                    key = { it }
                ) { model ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = { selectedModel.value = model })
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The radio button and the whole row both set the same selection, so a tap
                        // anywhere on the row selects that model.
                        RadioButton(
                            selected = selectedModel.value == model,
                            onClick = { selectedModel.value = model },
                            colors = RadioButtonDefaults.colors(
                                selectedColor = purple700
                            )
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = model,
                            color = if (selectedModel.value == model) textPrimary else textSecondary,
                            fontSize = 13.sp
                        )
                    }
                    // A divider follows every row, including the last one.
                    Divider(thickness = 1.dp, color = cardBorder)
                }
            }
        }
    }
}

/**
 * Implementing (LazyListScope) -> Unit lets an instance be passed straight to a lazy list as its
 * content builder.
 */
internal class ImageModelPickerContent(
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
            // Example: if the billing keys map to groups g1, g1, g2, headings are emitted before
            // index 0 and index 2. The index in the heading key keeps the keys distinct when a
            // group appears again after a different group. A config with no group or a blank group
            // id gets no heading.
            filteredBuiltIns.forEachIndexed { index, config ->
                val group = modelGroups[config.billingModelKey]
                // A group heading is shown only where the group changes from the previous entry
                if (group?.id?.isNotBlank() == true && (index == 0 || group.id != modelGroups[filteredBuiltIns[index - 1].billingModelKey]?.id)) {
                    lazyListScope.item(key = "group:${group.id}:$index") { with(ModelGroupHeadingItem(group)) { Content() } }
                }
                lazyListScope.item(key = config.id, content = ModelItemContent(config, selectedApiId, onSelect))
            }
        }
        if (filteredCustom.isNotEmpty()) {
            // The custom heading appears only when there is at least one custom entry. The items
            // call below adds nothing for an empty list.
            lazyListScope.item(key = "custom-models-heading", content = CustomModelsHeading)
        }
        val customModels = filteredCustom
        // Selection needs both the api id and the model to match, and isDefault compares the
        // (apiId, model) pair. The label falls back to the model alone when the api name is blank.
        // Remove is hidden for these rows.
        lazyListScope.items(
            customModels,
            key = FavoriteKeySelector,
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
                onClick = SelectEntryAction(onSelect, entry),
            )
        }
    }
}
