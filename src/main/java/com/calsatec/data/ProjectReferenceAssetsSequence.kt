/*
 * Returns a project's reference assets as a lazy sequence, letting callers filter or map them
 * without intermediate lists.
 */
package com.calsatec.data

import com.calsatec.model.VideoProject
import com.calsatec.model.VideoReferenceAsset

internal object ProjectReferenceAssetsSequence : (VideoProject) -> Sequence<VideoReferenceAsset> {
    override fun invoke(project: VideoProject): Sequence<VideoReferenceAsset> =
        project.referenceAssets.asSequence()
}
