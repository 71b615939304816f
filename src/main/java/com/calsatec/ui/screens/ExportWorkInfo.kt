/*
 * Blocks while fetching the export work whose id is held in state; a null or malformed id, or a
 * failed lookup, gives null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.UUID

private fun exportWorkInfo(
    workManager: WorkManager,
    exportWorkId: MutableState<String?>
): WorkInfo? = runCatching {
    workManager.getWorkInfoById(UUID.fromString(exportWorkId.value)).get()
}.getOrNull()
