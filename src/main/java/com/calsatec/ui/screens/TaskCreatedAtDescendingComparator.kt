package com.calsatec.ui.screens

import com.calsatec.data.UnifiedAppApi

/** Orders tasks newest first by creation time. */
internal class TaskCreatedAtDescendingComparator : Comparator<UnifiedAppApi.RemoteTask> {
    /**
     * Arguments are swapped so larger timestamps sort first; equal times compare as 0.
     */
    override fun compare(a: UnifiedAppApi.RemoteTask, b: UnifiedAppApi.RemoteTask): Int =
        compareValues(b.createdAtMillis, a.createdAtMillis)
}
