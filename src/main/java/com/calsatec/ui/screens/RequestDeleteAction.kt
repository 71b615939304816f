/*
 * Only records a delete request, as the series id paired with true, replacing any earlier pending
 * request.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.UnifiedAppApi.RemoteVideoSeries

class RequestDeleteAction(
    private val series: RemoteVideoSeries,
    private val pendingDeleteState: MutableState<Pair<String, Boolean>?>
) : () -> Unit {

    override fun invoke() {
        pendingDeleteState.value = series.id to true
    }
}
