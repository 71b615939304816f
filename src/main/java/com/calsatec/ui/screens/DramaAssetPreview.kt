package com.calsatec.ui.screens

private data class DramaAssetPreview(
    val ownerType: String,
    val ownerId: String,
    val startAssetId: String
)
