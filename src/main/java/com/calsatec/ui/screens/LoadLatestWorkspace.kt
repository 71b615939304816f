/*
 * Returns the workspace held by the repository through a suspending load call.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.VideoWorkspace

suspend fun loadLatestWorkspace(
    repository: VideoProjectRepository
): VideoWorkspace = repository.load()
