/*
 * Keeps only projects whose type is exactly "quick_video", and the comparison is case-sensitive.
 */
package com.calsatec.ui.screens

import com.calsatec.model.VideoProject

internal object QuickVideoHistoryFilter : (VideoProject) -> Boolean {
    override fun invoke(it: VideoProject): Boolean =
        it.projectType == "quick_video"
}
