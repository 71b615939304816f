/*
 * Returns a video part output's id, for use as a key selector.
 */
package com.calsatec.data

import com.calsatec.model.VideoPartOutput

internal object MergeEpisodeSnapshotsPartId : (VideoPartOutput) -> String {
    override fun invoke(it: VideoPartOutput): String = it.id
}
