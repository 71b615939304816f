/*
 * Builds a callback that sets the entry being renamed back to null when invoked.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.UnifiedAppApi

internal fun clearRenamingEntry(renamingEntry: MutableState<UnifiedAppApi.RemoteVideoEntry?>): () -> Unit = {
    renamingEntry.value = null
}
