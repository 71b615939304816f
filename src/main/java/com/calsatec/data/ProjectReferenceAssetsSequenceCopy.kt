/*
 * Gives a project's reference assets as a lazy sequence, so chained steps run element by element.
 */
package com.calsatec.data

import com.calsatec.model.VideoProject
import com.calsatec.model.VideoReferenceAsset

internal object ProjectReferenceAssetsSequenceCopy : (VideoProject) -> Sequence<VideoReferenceAsset> {
    override fun invoke(project: VideoProject): Sequence<VideoReferenceAsset> =
        project.referenceAssets.asSequence()
}
