/*
 * Maps a generation batch to a lazy sequence of its shot ids.
 */
package com.calsatec.ui.screens

import com.calsatec.model.VideoGenerationBatch

internal object BatchShotIds : (VideoGenerationBatch) -> Sequence<String> {
    override fun invoke(it: VideoGenerationBatch): Sequence<String> = it.shotIds.asSequence()
}
