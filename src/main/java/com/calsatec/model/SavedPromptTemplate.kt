/*
 * A named prompt text whose updatedAt defaults to the creation time in milliseconds.
 */
package com.calsatec.model

data class SavedPromptTemplate(
    val id: String = "",
    val name: String = "",
    val content: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
)
