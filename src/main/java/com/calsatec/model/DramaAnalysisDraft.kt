/*
 * Holds one script analysis draft: the source script, its structured result and storyboard shots,
 * plus a copy of the prompt template's id, name and content.
 */
package com.calsatec.model

/**
 * Both timestamps default to construction time; copy() keeps the existing values unless updatedAt
 * is passed.
 */
data class DramaAnalysisDraft(
    val id: String = "",
    val name: String = "",
    val analysisMode: String = "",
    val promptTemplateId: String = "",
    val promptTemplateName: String = "",
    val promptTemplateContent: String = "",
    val sourceScript: String = "",
    val episodeTitle: String = "",
    val structuredScript: String = "",
    val warning: String = "",
    val shots: List<StoryboardShot> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
