/*
 * Cancels a pending draft deletion by clearing the shared state that holds the draft awaiting
 * confirmation; no data changes.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaAnalysisDraft

internal class DramaScriptStageDraftCancel(
    private val deletingAnalysisDraft: MutableState<DramaAnalysisDraft?>
) : Function0<Unit> {
    override fun invoke() {
        this.deletingAnalysisDraft.value = null
    }
}
