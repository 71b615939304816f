package com.calsatec.model

/**
 * 角色档案
 */
data class DramaCharacter(
    val id: String = "",
    val name: String = "",
    val aliases: List<String> = emptyList(),
    val appearance: String = "",
    val personality: String = "",
    val tags: List<String> = emptyList(),
    val voiceProfileId: String = "",
    val referenceAssetIds: List<String> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
