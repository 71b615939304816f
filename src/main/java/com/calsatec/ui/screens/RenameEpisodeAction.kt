package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The new name builds on the name held when this action was created, not on a fresh read from the
 * server.
 */
internal class RenameEpisodeAction(
    private val scope: CoroutineScope,
    private val manager: PreferencesManager,
    private val item: UnifiedAppApi.RemoteVideoEpisode,
    private val libraryState: MutableState<UnifiedAppApi.RemoteVideoLibrary?>,
    private val seriesIdState: MutableState<String>,
    private val episodeIdState: MutableState<String>,
    private val messageState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
        // Appends a rename marker to the episode name and reloads the library on success
        val result = UnifiedAppApi.renameVideoEpisode(
            manager,
            item.id,
            item.name + "（重命名）"
        )
        // A failed rename sets the message and the library is not reloaded.
        if (result.isSuccess) {
            refreshVideoLibraryDialog(scope, manager, libraryState, seriesIdState, episodeIdState, messageState)
        } else {
            messageState.value = result.exceptionOrNull()?.message ?: "重命名失败"
        }
    }
}
}
