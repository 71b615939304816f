/*
 * Renders a small button that, when a series is present, launches a coroutine on scope to create a
 * new episode for it. On success it reloads the library through refreshVideoLibraryDialog;
 * otherwise it writes a failure message into messageState.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.unit.sp

internal class AddEpisodeItem(
    private val series: UnifiedAppApi.RemoteVideoSeries?,
    private val scope: CoroutineScope,
    private val manager: PreferencesManager,
    private val libraryState: MutableState<UnifiedAppApi.RemoteVideoLibrary?>,
    private val seriesIdState: MutableState<String>,
    private val episodeIdState: MutableState<String>,
    private val messageState: MutableState<String>
) {
    /**
     * With a null series the button still renders, but clicking it does nothing.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        TextButton(
          onClick = {
            if (series != null) {
              // The create call and the follow-up run in a coroutine launched on scope, so they
              // finish after onClick has returned.
              scope.launch {
                // New episodes are numbered after the series' current episode count
                val result = UnifiedAppApi.createVideoEpisode(
                  manager,
                  series.id,
                  "新集数${series.episodes.size + 1}"
                )
                // Failures set a message; success reloads the library.
                if (result.isSuccess) {
                  // The same scope and state holders are handed on to the reload.
                  refreshVideoLibraryDialog(scope, manager, libraryState, seriesIdState, episodeIdState, messageState)
                } else {
                  messageState.value = "新增集数失败"
                }
              }
            }
          }
        ) { Text("新增一集", fontSize = 12.sp) }
}
}
