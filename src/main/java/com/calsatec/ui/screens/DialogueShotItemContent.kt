/*
 * Renders one storyboard shot of a lazy list as a dialogue card, and wires each card callback to
 * an action object built from that shot plus the screen's shared project, repository and state
 * holders. The two generating-id sets are read during composition, so the card recomposes when
 * those MutableState values are replaced. Content must run inside a LazyItemScope and takes an
 * index into items.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.work.WorkManager
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.AudioApiConfig
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

/**
 * The MutableState fields are held by reference, so a write through any of them is seen by every
 * card built from this instance and by whoever owns the state.
 */
@Suppress("LongParameterList")
internal class DialogueShotItemContent(
    private val items: List<StoryboardShot>,
    private val generatingShotIdsState: MutableState<Set<String>?>,
    private val generatingLineIdsState: MutableState<Set<String>?>,
    private val project: VideoProject,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val selectedEpisodeId: String,
    private val editingLineTarget: MutableState<EditLineTarget?>,
    private val deletingLineTarget: MutableState<DeleteLineTarget?>,
    private val voiceTarget: MutableState<VoiceTarget?>,
    private val requestPreviewTarget: MutableState<String?>,
    private val context: Context,
    private val workManager: WorkManager,
    private val activeAudioApi: MutableState<AudioApiConfig?>,
    private val audioMessage: MutableState<String>,
) {
    /**
     * Each call constructs fresh action instances for the shot, and nothing is remembered across
     * recompositions.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val shot = items[index]
        // A null set counts as empty, so no shot shows as generating. The line-id set below is
        // read the same way.
        val generatingShotIds = generatingShotIdsState.value.orEmpty()
        // Both audio callbacks get identical arguments, including both generating-id holders and
        // the message state, and differ only in the class constructed.
        DialogueShotCard(
            shot = shot,
            isGenerating = generatingShotIds.contains(shot.id),
            generatingLineIds = generatingLineIdsState.value.orEmpty(),
            onGenerate = PersistSyncedLinesAction(shot, project, onWorkspaceChanged, repository, selectedEpisodeId),
            onAddLine = AddNewLineAction(shot, onWorkspaceChanged, repository, project, selectedEpisodeId),
            onRegenerate = RegenerateShotAction(shot, onWorkspaceChanged, repository, project, selectedEpisodeId),
            onEditLine = EditLineAction(shot, editingLineTarget),
            onRemoveLine = DeleteLineAction(shot, deletingLineTarget),
            onPickVoice = LineVoiceSelection(shot, voiceTarget),
            onPreviewShot = PreviewLineAction(shot, requestPreviewTarget),
            onGenerateAudio = LineAudioGenerator(
                shot,
                context,
                onWorkspaceChanged,
                repository,
                project,
                selectedEpisodeId,
                workManager,
                activeAudioApi,
                generatingShotIdsState,
                generatingLineIdsState,
                audioMessage,
            ),
            onArchiveShot = ShotAudioGenerator(
                shot,
                context,
                onWorkspaceChanged,
                repository,
                project,
                selectedEpisodeId,
                workManager,
                activeAudioApi,
                generatingShotIdsState,
                generatingLineIdsState,
                audioMessage,
            ),
        )
    }
}
