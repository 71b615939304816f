/*
 * When invoked, stores the episode's id paired with false in pendingDeleteState, replacing any
 * earlier entry; it deletes nothing itself.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.UnifiedAppApi

private class PendingDeleteAction(
    private val item: UnifiedAppApi.RemoteVideoEpisode,
    private val pendingDeleteState: MutableState<Pair<String, Boolean>?>
) : () -> Unit {
    override fun invoke() {
        pendingDeleteState.value = item.id to false
    }
}
