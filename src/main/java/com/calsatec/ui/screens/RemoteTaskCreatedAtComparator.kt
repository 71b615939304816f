/*
 * Orders remote tasks newest first by comparing creation times with the arguments swapped, so 2000
 * ms sorts before 1000 ms.
 */
package com.calsatec.ui.screens

import com.calsatec.data.UnifiedAppApi

private class RemoteTaskCreatedAtComparator : Comparator<UnifiedAppApi.RemoteTask> {
    override fun compare(first: UnifiedAppApi.RemoteTask, second: UnifiedAppApi.RemoteTask) =
        compareValues(second.createdAtMillis, first.createdAtMillis)
}
