/*
 * Names an owner by type and id, plus a starting asset id.
 */
package com.calsatec.ui.screens

internal data class DramaAssetPreview(
    val ownerType: String,
    val ownerId: String,
    val startAssetId: String
)
