/*
 * Binds one reference asset to a selection callback, so invoking it reports that asset.
 */
package com.calsatec.ui.screens

import com.calsatec.model.VideoReferenceAsset

private class FrameReferenceAssetSelection(
    private val onSelected: (VideoReferenceAsset) -> Unit,
    private val asset: VideoReferenceAsset
) : () -> Unit {
    override fun invoke() = onSelected(asset)
}
