/*
 * Builds a callback that clears the pending delete when invoked.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal fun clearPendingDelete(pendingDelete: MutableState<Pair<String, Boolean>?>): () -> Unit = {
    pendingDelete.value = null
}
