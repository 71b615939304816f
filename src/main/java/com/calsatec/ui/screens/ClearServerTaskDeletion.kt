/*
 * Deletes a server task by its prefixed id and, only when the call succeeds, removes its
 * pending-deletion marker from preferences.
 */
package com.calsatec.ui.screens

import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi

internal class ClearServerTaskDeletion(
  private val prefsManager: PreferencesManager,
  private val serverTaskId: String
) {
  suspend operator fun invoke() {
    // A failed result leaves the pending marker in preferences untouched.
    UnifiedAppApi.deleteTask(prefsManager, "huiyu-task:$serverTaskId").onSuccess {
      prefsManager.clearServerTaskDeletionPending(serverTaskId)
    }
  }
}
