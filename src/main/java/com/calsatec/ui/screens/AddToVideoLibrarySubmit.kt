/*
 * Adds a quick-video history entry to a chosen series and episode of the remote video library,
 * running the network calls in the given coroutine scope. Entries whose shot task id passes the
 * isTask check are first added by task id, falling back to uploading the local result file. Other
 * entries can only upload that file. On success the target is saved and onAdded receives the
 * series and episode names; on failure the message is shown. In both cases the submitting flag is
 * cleared at the end.
 */
package com.calsatec.ui.screens

import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import java.io.File
import kotlinx.coroutines.launch

internal class AddToVideoLibrarySubmit(
    private val selectedSeries: UnifiedAppApi.RemoteVideoSeries?,
    private val selectedEpisode: UnifiedAppApi.RemoteVideoEpisode?,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val videoName: androidx.compose.runtime.MutableState<String>,
    private val isSubmitting: androidx.compose.runtime.MutableState<Boolean>,
    private val submitError: androidx.compose.runtime.MutableState<String>,
    private val entry: QuickVideoHistoryEntry,
    private val prefsManager: PreferencesManager,
    private val onAdded: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
                // Without both a series and an episode the call returns at once, and isSubmitting
                // is left unchanged.
                val series = selectedSeries ?: return
                val episode = selectedEpisode ?: return
                // Only surrounding whitespace is removed; the trimmed name is sent as it is, even
                // if it is blank.
                val cleanName = videoName.value.trim()
                // Set before the coroutine starts, so the button label switches to its progress
                // text right away.
                isSubmitting.value = true
                submitError.value = ""
                scope.launch {
                    val result = if (UnifiedAppApi.isTask(entry.shot.taskId)) {
                        UnifiedAppApi.addVideoTaskToLibrary(
                            prefsManager = prefsManager,
                            taskIdText = entry.shot.taskId,
                            seriesId = series.id,
                            episodeId = episode.id,
                            name = cleanName,
                        ).recoverCatching {
                            // Adding the task failed: upload the local file instead if it is still there.
                            val localFile = File(entry.shot.resultVideoPath)
                            if (localFile.isFile) {
                                UnifiedAppApi.uploadVideoFileToLibrary(
                                    prefsManager = prefsManager,
                                    videoFile = localFile,
                                    name = cleanName,
                                    seriesId = series.id,
                                    episodeId = episode.id,
                                ).getOrThrow()
                            } else {
                                // When no local file exists, the original task error is rethrown,
                                // so the user sees why adding the task failed rather than a file
                                // error.
                                throw it
                            }
                        }
                    } else {
                        // For entries that are not tasks, only the local result file path is used.
                        val localFile = File(entry.shot.resultVideoPath)
                        if (localFile.isFile) {
                            UnifiedAppApi.uploadVideoFileToLibrary(
                                prefsManager = prefsManager,
                                videoFile = localFile,
                                name = cleanName,
                                seriesId = series.id,
                                episodeId = episode.id,
                            )
                        } else {
                            // The failure is built as a value instead of thrown, so it reaches the
                            // same onFailure handler as network errors.
                            Result.failure(IllegalStateException("本地视频文件不存在，请先重新下载生成结果"))
                        }
                    }

                    result.onSuccess {
                        // Only a successful add records this series and episode as the last video
                        // library target.
                        prefsManager.saveLastVideoLibraryTarget(series.id, episode.id)
                        onAdded(series.name, episode.name)
                    }.onFailure {
                        // An exception without a message falls back to a fixed default text.
                        submitError.value = it.message ?: "加入视频库失败"
                    }
                    // Runs after either outcome, so the button leaves its busy state once the
                    // request finishes.
                    isSubmitting.value = false
                }
    }
}
