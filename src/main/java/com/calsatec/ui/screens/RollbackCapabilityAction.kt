/*
 * Builds a click handler that rolls the capability library back and reports the restored version
 * and source through caller-owned state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calsatec.data.CapabilityRepository
import com.calsatec.model.CapabilityManifest

/**
 * Unlike the refresh action, this runs rollback directly on the caller's thread with no coroutine,
 * so the state updates right after the call returns.
 */
fun rollbackCapabilityAction(
    repository: CapabilityRepository,
    version: MutableIntState,
    source: MutableState<String>,
    message: MutableState<String>
): () -> Unit = {
    val restored: CapabilityManifest = repository.rollback()
    version.intValue = restored.version
    source.value = capabilitySourceLabel(repository.activeSource())
    message.value = "已回退到能力库 v${restored.version}"
}
