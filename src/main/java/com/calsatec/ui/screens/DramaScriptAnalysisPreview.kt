/*
 * Gathers one script analysis result: the mode, source script, StoryboardAnalysis, shots,
 * structured text and earlier shot count. Template and draft fields default to empty strings.
 */
package com.calsatec.ui.screens

import com.calsatec.data.StoryboardAnalysis
import com.calsatec.model.StoryboardShot

data class DramaScriptAnalysisPreview(
    val mode: DramaScriptAnalysisMode,
    val sourceScript: String,
    val analysis: StoryboardAnalysis,
    val shots: List<StoryboardShot>,
    val structuredScript: String,
    val previousShotCount: Int,
    val promptTemplateId: String = "",
    val promptTemplateName: String = "",
    val promptTemplateContent: String = "",
    val draftId: String = ""
)
