/*
 * Wraps the repository load as a suspend function of a coroutine scope; the scope is unused and
 * load's result, possibly null, is returned.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.VideoWorkspace
import kotlinx.coroutines.CoroutineScope

private class RecoveredWorkspaceLoader(
    private val repository: VideoProjectRepository
) : suspend (CoroutineScope) -> VideoWorkspace? {
    override suspend fun invoke(scope: CoroutineScope): VideoWorkspace? = repository.load()
}
