/*
 * Renders each filtered API config as one card in a LazyColumn, acting as the content lambda
 * handed to it. Each card is marked current by comparing its id with the image or chat current id,
 * chosen by currentType, and gets select, edit and delete callbacks built from shared MutableState
 * holders. Delete only records the config as pending, so a later confirm or cancel step decides
 * its removal.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ApiConfig

internal class ApiConfigList(
    private val filteredConfigs: List<ApiConfig>,
    private val currentType: String,
    private val prefsManager: PreferencesManager,
    private val currentImageApiId: MutableState<String?>,
    private val currentChatApiId: MutableState<String?>,
    private val editingConfig: MutableState<ApiConfig?>,
    private val pendingDeleteConfig: MutableState<ApiConfig?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // A null key lets rows be identified by position, so state kept inside a row follows the
        // index rather than the config when the filter changes.
        lazyColumn.items(filteredConfigs.size, null, { null }, { index ->
            val config = filteredConfigs[index]
            ApiConfigCard(
                config,
                if (currentType == "image") config.id == getCurrentImageApiId(currentImageApiId) else config.id == getCurrentChatApiId(
                    currentChatApiId
                ),
                selectApiConfig(currentType, prefsManager, config, currentImageApiId, currentChatApiId),
                editApiConfig(config, editingConfig),
                { setPendingDeleteConfig(pendingDeleteConfig, config) },
                prefsManager
            )
        })
    }
}
