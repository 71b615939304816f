/*
 * Saves a user's manual category choice for a discovered model and updates the screen state to
 * match. The choice is persisted under the current base URL and model name. Only when the category
 * equals defaultType is the model added to the model list and its details. In every case it leaves
 * the unclassified list, a status message names the model and label, and the pending prompt
 * closes.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.PreferencesManager
import com.calsatec.model.DiscoveredModelInfo

internal class CategorySaveAction(
    private val prefsManager: PreferencesManager,
    private val modelInfo: DiscoveredModelInfo,
    private val category: String,
    private val defaultType: String,
    private val label: String,
    private val baseUrlState: MutableState<String>,
    private val modelListState: MutableState<List<String>>,
    private val modelDetailsState: MutableState<List<DiscoveredModelInfo>>,
    private val unclassifiedDetailsState: MutableState<List<DiscoveredModelInfo>>,
    private val modelFetchStatusState: MutableState<String>,
    private val pendingCategoryModelState: MutableState<DiscoveredModelInfo?>,
) : () -> Unit {
    override fun invoke() {
        prefsManager.saveManualModelCategory(baseUrlState.value, modelInfo.name, category)
        if (category == defaultType) {
            // distinct() keeps the name listed once if it was already present.
            modelListState.value = (modelListState.value + modelInfo.name).distinct()
            // Dropping any entry with the same name first means a re-save leaves one entry,
            // carrying the new type.
            modelDetailsState.value = modelDetailsState.value
                .filterNot { it.name == modelInfo.name } + modelInfo.copy(type = category)
        }
        unclassifiedDetailsState.value = unclassifiedDetailsState.value.filterNot { it.name == modelInfo.name }
        modelFetchStatusState.value = "已将 ${modelInfo.name} 设为$label"
        pendingCategoryModelState.value = null
    }
}
