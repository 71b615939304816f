package com.calsatec.data

/**
 * What AssetLibraryStore loads from and saves to library.json. "默认" is always the first category.
 */
data class AssetLibraryData(
    val categories: List<String> = listOf("默认"),
    val assets: List<LibraryAsset> = emptyList(),
    val pendingRemoteDeletes: List<String> = emptyList()
)
