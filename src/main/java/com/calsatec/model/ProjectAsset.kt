/*
 * Describes one project asset; every field has a default, so it can be built empty, with category
 * other, priority 50 and both timestamps set to the current clock time.
 */
package com.calsatec.model

data class ProjectAsset(
    val id: String = "",
    val name: String = "",
    val category: String = ProjectAssetCategory.OTHER,
    val aliases: List<String> = emptyList(),
    val description: String = "",
    val tags: List<String> = emptyList(),
    val referenceAssetIds: List<String> = emptyList(),
    val applicableCharacterIds: List<String> = emptyList(),
    val episodeIds: List<String> = emptyList(),
    val priority: Int = 50,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
