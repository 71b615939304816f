/*
 * Returns a lazy-list item that lets the user choose auto-merge and then queue the episode's
 * selected shots as a generation batch. A checkbox row bound to autoMerge sits above a full-width
 * button. The button's click handler receives the workspace, project, repository, executor, scope
 * and running-batch ids, plus the same filtered shot list that the label counts. The button is
 * enabled only when at least one shot is selected and a current video API config exists with a
 * non-blank selected model.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.VideoBatchExecutor
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textTertiary
import kotlinx.coroutines.CoroutineScope

/**
 * The returned lambda reruns on each recomposition of the item, so the shot filter and the click
 * handler are rebuilt from the latest episode and state values each time.
 */
internal fun ShortDramaWorkspaceItem(
    episode: DramaEpisode,
    autoMerge: MutableState<Boolean>,
    currentVideoApi: MutableState<MotionApiConfig?>,
    workspace: VideoWorkspace,
    project: VideoProject,
    context: Context,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    repository: VideoProjectRepository,
    scope: CoroutineScope,
    runningBatchIds: MutableState<Set<String>>,
    executor: VideoBatchExecutor
): @Composable LazyItemScope.() -> Unit = {
    val selectedShots = episode.shots.filter { it.selected }
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = autoMerge.value,
            onCheckedChange = remember(autoMerge) {
                // Keyed on the state object, so the same handler instance is reused across
                // recompositions until a different autoMerge state is passed in.
                AutoMergeToggle(autoMerge)
            },
            colors = CheckboxDefaults.colors(checkedColor = purple700)
        )
        // Two stacked labels explain the checkbox: when the batch finishes, its results are
        // stitched into a segmented video, and the original shots are still kept separately.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("本批完成后自动拼接", color = textPrimary, fontSize = 13.sp)
            Text("生成分段成片，原始分镜仍会独立保留", color = textTertiary, fontSize = 10.sp)
        }
    }
    // 关键：这里显示“创建批次”按钮，不是最终视频。
    Button(
        onClick = ShortDramaWorkspaceQueueBatch(
            workspace = workspace,
            selectedShots = selectedShots,
            project = project,
            episode = episode,
            autoMerge = autoMerge,
            context = context,
            onWorkspaceChanged = onWorkspaceChanged,
            repository = repository,
            currentVideoApi = currentVideoApi,
            scope = scope,
            runningBatchIds = runningBatchIds,
            executor = executor
        ),
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        enabled = selectedShots.isNotEmpty() && !currentVideoApi.value?.selectedModel.isNullOrBlank(),
        shape = RoundedCornerShape(13.dp),
        colors = ButtonDefaults.buttonColors(containerColor = purple700),
        content = SelectedShotsButtonContent(selectedShots)
    )
}
