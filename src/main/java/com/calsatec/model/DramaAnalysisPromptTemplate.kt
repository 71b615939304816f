/*
 * Stores one named prompt template; lastUsedAt starts at 0L, while both other timestamps default
 * to construction time.
 */
package com.calsatec.model

data class DramaAnalysisPromptTemplate(
    val id: String = "",
    val name: String = "",
    val content: String = "",
    val isDefault: Boolean = false,
    val lastUsedAt: Long = 0L,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
