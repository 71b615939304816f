/*
 * Loads the workspace from the repository inside a suspending call and returns the result without
 * changing it.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.VideoWorkspace
import kotlinx.coroutines.CoroutineScope

private class LoadWorkspaceAction(
    private val repository: VideoProjectRepository
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope): VideoWorkspace {
        return repository.load()
    }
}
