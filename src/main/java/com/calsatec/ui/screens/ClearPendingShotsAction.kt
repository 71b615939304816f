/*
 * Replaces the shared pending generation shot IDs with an empty set each time it is invoked.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ClearPendingShotsAction(
    private val pendingGenerationShotIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        pendingGenerationShotIds.value = emptySet()
    }
}
