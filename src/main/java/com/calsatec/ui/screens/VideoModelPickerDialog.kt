/*
 * Shows a searchable, group-filtered list of video models inside ModelPickerFrame and reports the
 * one tapped. Each config in apis adds one entry, its selectedModel, and that entry's group is
 * looked up by the config's billingModelKey in the "video" catalog read from preferences. The
 * search text and chosen chip live in remembered states, written through the
 * VideoModelPickerQueryChanged and VideoModelPickerGroupChanged callbacks. Each recomposition
 * refilters the entries, rebuilds the group headings and hands the list state the same
 * api.id:model strings that key the items. setQuery and setSelectedGroup write those two states
 * directly.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.ModelGroupCatalog
import com.calsatec.data.PreferencesManager
import com.calsatec.model.MotionApiConfig
import com.calsatec.ui.components.ModelPickerColors
import com.calsatec.ui.components.rememberModelPickerListState
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

/**
 * Picks a video model among [apis]: a search over model and config names, the models under their
 * public group headings, the selected one marked. A tap hands the config and its model to onSelect.
 */
@Composable
internal fun VideoModelPickerDialog(
    apis: List<MotionApiConfig>,
    selectedApi: MotionApiConfig?,
    prefsManager: PreferencesManager,
    onDismiss: () -> Unit,
    onSelect: (MotionApiConfig, String) -> Unit
) {
    // The query state comes from VideoModelPickerQueryInitializer and is created once for the
    // dialog's lifetime.
    val query = remember(calculation = VideoModelPickerQueryInitializer)
    // Empty selects the 全部 chip, so the list starts with no group filter.
    val selectedGroup = remember { mutableStateOf("") }
    // The catalog is read again only when prefsManager changes, not on every keystroke or chip
    // tap.
    val modelGroups = remember(prefsManager) { ModelGroupCatalog.read(prefsManager, "video") }
    // Each config contributes one row for its current model, so two configs using the same model
    // show twice and are told apart by config name.
    val modelEntries = apis.map { it to it.selectedModel }
    // One chip per public group of the offered models; "" stands for all.
    val groupOptions = modelEntries.mapNotNull { (api, _) -> modelGroups[api.billingModelKey]?.takeIf { it.id.isNotBlank() }?.let { it.id to it.name } }.distinct()
    // Both filters trim the query and match case-insensitively against the model or the config
    // name; a blank query keeps everything because every string contains the empty string.
    // Example: " fast " trims to "fast" and keeps the model video-fast.
    val models = modelEntries
        .filter { (api, model) -> model.contains(query.value.trim(), true) || api.name.contains(query.value.trim(), true) }
        .filter { (api, _) -> selectedGroup.value.isBlank() || modelGroups[api.billingModelKey]?.id == selectedGroup.value }
    // Passes the list state the same id:model strings used as item keys below, plus the selected
    // entry's key, or null when nothing is selected.
    val pickerListState = rememberModelPickerListState(models.map { (api, model) -> api.id + ":" + model }, selectedApi?.let { it.id + ":" + it.selectedModel })
    ModelPickerFrame("选择默认视频模型", query.value, VideoModelPickerQueryChanged(query), onDismiss) {
                if (groupOptions.isNotEmpty()) {
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        (listOf("" to "全部") + groupOptions).forEach { (id, name) ->
                            FilterChip(selected = selectedGroup.value == id, onClick = { VideoModelPickerGroupChanged(selectedGroup)(id) }, label = { Text(name, maxLines = 1) })
                        }
                    }
                }
                LazyColumn(
                    Modifier.fillMaxWidth().weight(1f).background(ModelPickerColors.List, RoundedCornerShape(6.dp)),
                    state = pickerListState,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 5.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // This notice shows when apis is empty and also when the search or chip filter
                    // leaves nothing.
                    if (models.isEmpty()) item { Text("当前没有可用模型", Modifier.padding(18.dp), color = textTertiary, fontSize = 12.sp) }
                    models.forEachIndexed { index, (api, model) ->
                        // A heading precedes the first model of each group.
                        val group = modelGroups[api.billingModelKey]
                        // Compares each entry with the previous visible one, so a group split into
                        // separate runs gets a heading at each run; entries with no group or a
                        // blank group id get none.
                        if (group != null && group.id.isNotBlank() && (index == 0 || group.id != modelGroups[models[index - 1].first.billingModelKey]?.id)) {
                            // The index in the key keeps two headings of the same group distinct
                            // when that group appears in two runs, because LazyColumn keys must be
                            // unique.
                            item(key = "group:" + group.id + ":" + index) { PublicModelGroupHeading(group, true) }
                        }
                        // This key must be unique in the list, so each config id and model pair
                        // can appear only once.
                        item(key = api.id + ":" + model) {
                            // Selection needs both the config id and the model to match, so the
                            // row is marked only when it shows the same model that selectedApi
                            // holds.
                            val selected = selectedApi?.id == api.id && model == selectedApi.selectedModel
                            Column(
                                Modifier.fillMaxWidth()
                                    .background(if (selected) ModelPickerColors.Selected else ModelPickerColors.Card, RoundedCornerShape(7.dp))
                                    .clickable(onClick = VideoModelPickerSelect(onSelect, api, model))
                                    .padding(8.dp)
                            ) {
                                Text(model, color = if (selected) ModelPickerColors.Accent else textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                // The config name appears as a second line only when it is not
                                // blank and differs from the model name.
                                if (api.name.isNotBlank() && api.name != model) Text(api.name, color = textSecondary, fontSize = 12.sp)
                            }
                        }
                    }
                }
    }
}

/** Stores the typed search of the video model picker as given. */
internal fun setQuery(query: MutableState<String>, value: String) {
    // The value is stored untrimmed; the filter trims it when it reads it.
    query.value = value
}

/** Stores the chosen group chip of the video model picker ("" for all). */
internal fun setSelectedGroup(selectedGroup: MutableState<String>, group: String) {
    selectedGroup.value = group
}
