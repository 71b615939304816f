/*
 * Returns a reference asset's id, for use as the key of each asset item.
 */
package com.calsatec.ui.screens

import com.calsatec.model.VideoReferenceAsset

internal object VideoReferenceAssetIdSelector : Function1<VideoReferenceAsset, Any?> {
    override fun invoke(it: VideoReferenceAsset): Any? {
        return it.id
    }
}
