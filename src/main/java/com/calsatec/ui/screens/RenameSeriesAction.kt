/*
 * Renames a series when invoked. Inside a coroutine it appends a fixed suffix to the series name
 * and sends the rename through the API. On success it passes the shared states to
 * refreshVideoLibraryDialog; on failure it shows a fixed prefix followed by the error message.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import com.calsatec.data.UnifiedAppApi.RemoteVideoLibrary
import com.calsatec.data.UnifiedAppApi.RemoteVideoSeries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RenameSeriesAction(
    private val scope: CoroutineScope,
    private val manager: PreferencesManager,
    private val series: RemoteVideoSeries,
    private val libraryState: MutableState<RemoteVideoLibrary?>,
    private val seriesIdState: MutableState<String>,
    private val episodeIdState: MutableState<String>,
    private val messageState: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            // Uses the series captured when this action was built, so invoking the same instance
            // twice sends the same new name both times.
            val newName = series.name + "（重命名）"
            UnifiedAppApi.renameVideoSeries(
                manager,
                series.id,
                newName
            ).onSuccess {
                refreshVideoLibraryDialog(scope, manager, libraryState, seriesIdState, episodeIdState, messageState)
            }.onFailure {
                messageState.value = "重命名失败：${it.message ?: ""}"
            }
        }
    }
}
