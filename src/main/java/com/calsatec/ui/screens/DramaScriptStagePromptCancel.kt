/*
 * Cancels a pending prompt-template deletion by setting the shared pending-template state back to
 * null; the template list is left as it is.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaAnalysisPromptTemplate

internal class DramaScriptStagePromptCancel(
    private val deletingPromptTemplate: MutableState<DramaAnalysisPromptTemplate?>
) : Function0<Unit> {
    override fun invoke() {
        this.deletingPromptTemplate.value = null
    }
}
