/*
 * Commits the temporary ratio and quality selections as the model's capabilities. Each empty
 * selection is replaced by its full list. Both resulting lists are copied into the manual states
 * and persisted for the base URL and selected model, and then the manual setup is hidden.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.PreferencesManager
import com.calsatec.model.ApiConfig

internal class SaveDetectedCapabilitiesAction(
    private val prefsManager: PreferencesManager,
    private val config: ApiConfig,
    private val tmpRatiosState: MutableState<List<String>>,
    private val allRatios: List<String>,
    private val tmpQualitiesState: MutableState<List<String>>,
    private val allQualities: List<String>,
    private val manualRatiosState: MutableState<List<String>>,
    private val manualQualitiesState: MutableState<List<String>>,
    private val showManualSetupState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // An empty selection means all options, so with no ratios ticked the full allRatios list
        // is saved.
        val tr = if (tmpRatiosState.value.isEmpty()) {
            allRatios.toMutableList()
        } else {
            tmpRatiosState.value
        }
        val tq = if (tmpQualitiesState.value.isEmpty()) {
            allQualities.toMutableList()
        } else {
            tmpQualitiesState.value
        }
        manualRatiosState.value = tr
        manualQualitiesState.value = tq
        prefsManager.saveDetectedCapabilities(config.baseUrl, config.selectedModel, tr, tq)
        showManualSetupState.value = false
    }
}
