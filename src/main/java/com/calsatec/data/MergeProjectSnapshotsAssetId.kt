/*
 * Returns a reference asset's id, for use as a key selector.
 */
package com.calsatec.data

import com.calsatec.model.VideoReferenceAsset

internal object MergeProjectSnapshotsAssetId : (VideoReferenceAsset) -> String {
    override fun invoke(it: VideoReferenceAsset): String = it.id
}
