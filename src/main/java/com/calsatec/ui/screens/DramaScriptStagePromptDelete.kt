/*
 * Confirms deletion of a prompt template. It filters the template out of the current list by id,
 * passes the new list to savePromptTemplates with the preferences manager and the list state, and
 * then clears the pending deletion.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.model.DramaAnalysisPromptTemplate

internal class DramaScriptStagePromptDelete(
    private val promptTemplates: MutableState<List<DramaAnalysisPromptTemplate>>,
    private val target: DramaAnalysisPromptTemplate,
    private val prefsManager: PreferencesManager,
    private val deletingPromptTemplate: MutableState<DramaAnalysisPromptTemplate?>
) : Function0<Unit> {
    override fun invoke() {
        // This removes every template that shares the target's id; an absent id yields an
        // unchanged copy that is still saved.
        val updated: List<DramaAnalysisPromptTemplate> =
            this.promptTemplates.value.filterNot { p -> p.id == this.target.id }
        savePromptTemplates(
            this.prefsManager,
            this.promptTemplates,
            updated
        )
        this.deletingPromptTemplate.value = null
    }
}
