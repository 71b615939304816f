/*
 * Renders one episode's whole-episode card in a lazy list: it checks that every shot has a
 * finished video, shows the subtitle validation result, and offers a button that builds a timeline
 * draft. The merge runs in the caller's coroutine scope through the executor. It sets the shared
 * isMergingEpisode flag around the call, writes the outcome into mergeMessage, and hands the new
 * workspace up through onWorkspaceChanged. Once a final output file exists on disk, play and save
 * controls appear. Play only sets playingShot. Save, like the SRT export, records the source path
 * in hoisted state and then launches a document picker. All mutable state comes from the caller,
 * so the card itself keeps none between recompositions.
 */
package com.calsatec.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Subtitles
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.SubtitleEngine
import com.calsatec.data.VideoBatchExecutor
import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.purple800
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textTertiary
import com.calsatec.ui.theme.warningTextColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * 单集“整集成片”区域。
 */
@Composable
internal fun LazyItemScope.ShortDramaEpisodeItem(
    episode: DramaEpisode,
    project: VideoProject,
    isMergingEpisode: MutableState<Boolean>,
    mergeMessage: MutableState<String>,
    coroutineScope: CoroutineScope,
    executor: VideoBatchExecutor,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    playingShot: MutableState<StoryboardShot?>,
    exportVideoLauncher: ManagedActivityResultLauncher<String, Uri?>,
    pendingExportPath: MutableState<String>,
    exportSubtitleLauncher: ManagedActivityResultLauncher<String, Uri?>,
    pendingExportSubtitlePath: MutableState<String>
) {
    // True only when there is at least one shot and each shot is "completed" with a non-blank
    // result path. An empty episode yields false, which keeps the merge button disabled. For
    // example, three completed shots where one has a blank path also give false.
    val allCompleted = episode.shots.isNotEmpty() && episode.shots.all { it.status == "completed" && it.resultVideoPath.isNotBlank() }
    // Recomputed on every recomposition from the shots and the subtitle switch. Its ready flag
    // gates the merge button, and its errors and warnings are listed below the status line.
    val validation = SubtitleEngine.validateEpisode(episode.shots, episode.subtitlesEnabled)

    // The flag goes true before the executor call and false after it returns. In between, the
    // button is disabled and shows the spinner.
    fun startMerge() {
        coroutineScope.launch {
            isMergingEpisode.value = true
            val result = executor.mergeEpisodeTimelineDraft(
                project.id,
                episode.episodeOrder
            )
            isMergingEpisode.value = false
            // A non-null draft directory is treated as success. The returned workspace is pushed
            // to the caller before the message is built.
            if (result.draftDir != null) {
                result.workspace.let { onWorkspaceChanged(it) }
                // A failed alignment shows its own message and takes precedence over the
                // registration line. When alignment passes, the first material ref's text is
                // reported. With no refs, no subtitle line is added.
                val subtitleMessage = when {
                    !result.alignmentOk -> result.alignMessage
                    result.materialRefs.isNotEmpty() -> "字幕注册通过：${result.materialRefs.first().text}"
                    else -> null
                }
                mergeMessage.value = buildString {
                    append("时间线草稿已生成：第 ${episode.episodeOrder} 集 · ${result.draftDir}\n")
                    subtitleMessage?.let { append(it).append("\n") }
                    append("CapCut 导入下一阶段再接。")
                }
            } else {
                // On failure, only the error text is shown, or the fallback text when the error is
                // null.
                mergeMessage.value = result.error ?: "未知错误"
            }
        }
    }
    // Clip comes before background so the fill gets rounded corners. The border reuses the same
    // 12dp shape, and padding comes last so the content is inset inside the border.
    val cardModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .background(cardBackground)
        .border(1.dp, cardBorder, RoundedCornerShape(12.dp))
        .padding(13.dp)

    val mergeButtonModifier = Modifier
        .fillMaxWidth()
        .height(42.dp)

    Column(
        modifier = cardModifier,
        horizontalAlignment = Alignment.Start
    ) {
        Text("整集成片", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("按分镜顺序拼接本集全部 ${episode.shots.size} 个视频", color = textTertiary, fontSize = 10.sp)
        Spacer(modifier = Modifier.height(7.dp))
        Text(
            text = if (validation.ready) "成片检查通过" else "成片检查未通过",
            color = if (validation.ready) accentGreen else accentRed,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
        // One bullet line per entry, with errors in red and warnings in the warning colour. Empty
        // lists draw nothing.
        validation.errors.forEach { Text("• $it", color = accentRed, fontSize = 9.sp) }
        validation.warnings.forEach { Text("• $it", color = warningTextColor, fontSize = 9.sp) }
        // BGM reads as on only when it is enabled and a path is set. Enabled with a blank path
        // shows as off.
        Text(
            text = "字幕：${if (episode.subtitlesEnabled) "开启" else "关闭"} · BGM：${
                if (episode.bgmEnabled && episode.bgmPath.isNotBlank()) "开启" else "关闭"
            }",
            color = textTertiary,
            fontSize = 9.sp
        )
        Spacer(modifier = Modifier.height(9.dp))
        // Enabling needs all three conditions. The not-merging check stops a second merge from
        // starting while one is running.
        Button(
            onClick = { startMerge() },
            modifier = mergeButtonModifier,
            enabled = allCompleted && validation.ready && !isMergingEpisode.value,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = purple700)
        ) {
            // The button content switches to a spinner and progress label for as long as the
            // shared flag is true.
            if (isMergingEpisode.value) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), color = Color.White, strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(8.dp))
                Text("合并中", color = Color.White, fontSize = 11.sp)
            } else {
                Icon(Icons.Outlined.MoveToInbox, null, tint = Color.White, modifier = Modifier.size(14.dp))
                Spacer(modifier = Modifier.width(6.dp))
                Text("生成时间线草稿", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The colour is picked by substring: any message containing "失败" or "请先" turns red,
        // whatever else it says. Everything else, including the success text, uses the tertiary
        // colour.
        if (mergeMessage.value.isNotBlank()) {
            Text(
                mergeMessage.value,
                color = if (mergeMessage.value.contains("失败") || mergeMessage.value.contains("请先")) accentRed else textTertiary,
                fontSize = 10.sp,
                modifier = Modifier.padding(top = 6.dp)
            )
        }
        // Both a non-blank path and an existing file are required. The existence check runs on
        // each recomposition, so deleting the file hides these controls the next time the card
        // recomposes.
        if (episode.finalOutputPath.isNotBlank() && File(episode.finalOutputPath).exists()) {
            Spacer(modifier = Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Playing only assigns playingShot a StoryboardShot that carries the final output
                // path and an empty id. The player is driven by whoever observes that state.
                Button(
                    onClick = {
                        episode.finalOutputPath.let { path ->
                            playingShot.value = StoryboardShot(id = "", localFilePath = path)
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(38.dp),
                    shape = RoundedCornerShape(9.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = purple800)
                ) {
                    Icon(Icons.Outlined.PlayArrow, null, tint = Color.White, modifier = Modifier.size(14.dp))
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("播放", color = Color.White, fontSize = 10.sp)
                }
                Button(
                    onClick = {
                        episode.finalOutputPath.let { path ->
                            pendingExportPath.value = path
                            // The path is stored before the picker opens, so it is in place when
                            // the chosen Uri comes back. A blank name falls back to "CalsaTec".
                            // Every character outside ASCII letters, digits, ".", "_" and "-"
                            // becomes "_". For example, "My Drama!" becomes "My_Drama_", and for
                            // episode 3 the suggested name is "My_Drama__第3集.mp4". Chinese names
                            // turn into underscores only.
                            val safe = project.projectName.ifBlank { "CalsaTec" }.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                            exportVideoLauncher.launch("${safe}_第${episode.episodeOrder}集.mp4")
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(38.dp),
                    shape = RoundedCornerShape(9.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accentGreen)
                ) {
                    Icon(Icons.Outlined.FolderOpen, null, tint = Color.White, modifier = Modifier.size(14.dp))
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("保存", color = Color.White, fontSize = 10.sp)
                }
            }
            // Nested inside the final-output check, so an SRT file with no existing final video
            // gets no export button.
            if (episode.subtitlePath.isNotBlank() && File(episode.subtitlePath).exists()) {
                TextButton(
                    onClick = {
                        episode.subtitlePath.let { path ->
                            pendingExportSubtitlePath.value = path
                            // Uses the same name rule as the video export, so both suggested files
                            // share a stem and differ only in the ".srt" extension.
                            val safe = project.projectName.ifBlank { "CalsaTec" }.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                            exportSubtitleLauncher.launch("${safe}_第${episode.episodeOrder}集.srt")
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(34.dp)
                ) {
                    Icon(Icons.Outlined.Subtitles, null, tint = accentGreen, modifier = Modifier.size(14.dp))
                    Spacer(modifier = Modifier.width(5.dp))
                    Text("SRT 字幕（独立文件）", color = accentGreen, fontSize = 10.sp)
                }
            }
        }
    }

}
