/*
 * Builds the click handler for a manual capability-library refresh, which writes its progress and
 * results into caller-owned Compose state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calsatec.data.CapabilityRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The busy flag and progress message are set before the coroutine starts, so the UI shows progress
 * at once. The version, source label and final message are written only after refreshConfigured
 * returns, and updating goes back to false after them.
 */
fun capabilityRefreshAction(
    scope: CoroutineScope,
    updating: MutableState<Boolean>,
    message: MutableState<String>,
    repository: CapabilityRepository,
    version: MutableIntState,
    source: MutableState<String>
): () -> Unit = {
    updating.value = true
    message.value = "正在下载并校验能力库..."
    scope.launch {
        val result = repository.refreshConfigured(true)
        version.intValue = result.manifest.version
        source.value = capabilitySourceLabel(repository.activeSource())
        message.value = result.message
        updating.value = false
    }
}

// The repository stores the source as its display label.
internal fun capabilitySourceLabel(source: String): String = source
