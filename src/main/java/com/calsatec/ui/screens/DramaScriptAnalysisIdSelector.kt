/*
 * Maps a DramaAnalysisDraft to its id, returned as Any, through function-call syntax.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaAnalysisDraft

internal object DramaScriptAnalysisIdSelector : (DramaAnalysisDraft) -> Any {
    override fun invoke(draft: DramaAnalysisDraft): Any {
        return draft.id
    }
}
