/*
 * Returns an output version's id, for use as a key selector.
 */
package com.calsatec.data

import com.calsatec.model.EpisodeOutputVersion

internal object MergeEpisodeSnapshotsOutputId : (EpisodeOutputVersion) -> String {
    override fun invoke(it: EpisodeOutputVersion): String = it.id
}
