/*
 * Validates the quick-video form and, once every check passes, turns it into a stored project with
 * a single shot and a generation batch, then hands the batch to a background worker. The class is
 * a function object: its constructor captures Compose state holders, the repository, preferences
 * and callbacks, and invoke reads their current values on each call. The checks run in a fixed
 * order, and any failure launches a snackbar on scope and returns before anything is written. On
 * success the project is upserted before the batch is saved and enqueued, and then several state
 * holders are updated so the screen can show the running task.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.calsatec.data.PreferencesManager
import com.calsatec.data.QuickVideoBatchWorker
import com.calsatec.data.VideoProjectRepository
import com.calsatec.data.VideoTokenEstimate
import com.calsatec.data.VideoTokenEstimateKey
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoReferenceAsset
import com.calsatec.model.VideoWorkspace
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing () -> Unit lets an instance be passed directly as a click handler, and holding
 * MutableState references rather than plain values means each call sees the latest form input.
 */
internal class QuickVideoSubmitAction(
    private val scope: CoroutineScope,
    private val referenceError: String?,
    private val tokenEstimateKey: VideoTokenEstimateKey?,
    private val prefsManager: PreferencesManager,
    private val repository: VideoProjectRepository,
    private val usesBuiltInInputModes: Boolean,
    private val tokenReferenceUris: List<Uri>,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val context: Context,
    private val currentApi: MutableState<MotionApiConfig?>,
    private val snackbar: SnackbarHostState,
    private val tokenEstimateLoading: MutableState<Boolean>,
    private val tokenEstimate: MutableState<VideoTokenEstimate?>,
    private val h3Mode: MutableState<String>,
    private val firstFrameUri: MutableState<Uri?>,
    private val lastFrameUri: MutableState<Uri?>,
    private val referenceUris: MutableState<List<Uri>>,
    private val promptValue: MutableState<TextFieldValue>,
    private val duration: MutableIntState,
    private val durationMode: MutableState<String>,
    private val ratio: MutableState<String>,
    private val resolution: MutableState<String>,
    private val audioMode: MutableState<String>,
    private val runningQuickBatchIds: MutableState<Set<String>>,
    private val taskLog: MutableState<List<String>>,
    private val lastSubmitTimeMs: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        val api = currentApi.value
        // A missing config and a blank model name are handled the same way, and both stop
        // submission before any reference checks run.
        if (api == null || api.selectedModel.isBlank()) {
            scope.launch { snackbar.showModelNotSelectedSnackbar() }
            return
        }
        // referenceError is fixed at construction, so a non-null value blocks every call of this
        // instance, and the return inside let exits invoke, not just the lambda.
        referenceError?.let { message ->
            scope.launch { snackbar.showReferenceErrorSnackbar(message) }
            return
        }
        // A finished token estimate for the signed-in account is required before submitting.
        val estimateKey = tokenEstimateKey
        // With a null key no estimate is demanded; otherwise the session user id must equal the
        // key owner, so a missing session (null) or a switched account also blocks.
        if (estimateKey != null &&
            (tokenEstimateLoading.value || tokenEstimate.value == null ||
                prefsManager.getAppAccountSession()?.user?.id != estimateKey.owner)
        ) {
            scope.launch { snackbar.showTokenEstimateNotReadySnackbar() }
            return
        }
        // userReferences only feeds the checks below, while the imported assets come from
        // tokenReferenceUris or the frame URIs; in built-in TEXT mode and in non-built-in mode it
        // is whatever extractQuickVideoReferencedMedia returns for the prompt, and in other
        // built-in modes it is all referenceUris.
        val userReferences = when {
            usesBuiltInInputModes && h3Mode.value == "FIRST/LAST FRAME" -> {
                listOfNotNull(firstFrameUri.value, lastFrameUri.value)
            }
            usesBuiltInInputModes && h3Mode.value == "TEXT" -> extractQuickVideoReferencedMedia(
                promptValue.value.text,
                referenceUris.value
            )
            usesBuiltInInputModes -> referenceUris.value
            else -> extractQuickVideoReferencedMedia(
                promptValue.value.text,
                referenceUris.value
            )
        }
        // Only the first frame is mandatory, because listOfNotNull quietly drops a missing last
        // frame.
        if (usesBuiltInInputModes && h3Mode.value == "FIRST/LAST FRAME" && firstFrameUri.value == null) {
            scope.launch { snackbar.showFirstFrameRequiredSnackbar() }
            return
        }
        // Built-in modes other than TEXT need at least one reference, while TEXT mode and
        // non-built-in mode may submit with none.
        if (usesBuiltInInputModes && h3Mode.value != "TEXT" && userReferences.isEmpty()) {
            scope.launch { snackbar.showReferenceRequiredSnackbar() }
            return
        }
        // Frame mode takes stills only, so a single URI that isVideoReferenceUri reports as video
        // rejects the whole submission.
        if (usesBuiltInInputModes && h3Mode.value == "FIRST/LAST FRAME" && userReferences.any { isVideoReferenceUri(context, it) }) {
            scope.launch { snackbar.showVideoNotAllowedInFrameModeSnackbar() }
            return
        }
        // The project is created only after every check passes, so a rejected submission stores
        // nothing, and its name carries the month, day, hour and minute in the default locale.
        val project = repository.createProject(
            "视频生成 ${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date())}",
            "quick_video"
        )
        // The prompt is normalized against the count of all attached referenceUris, not the
        // filtered userReferences.
        val prompt = normalizeQuickVideoReferencedPrompt(
            promptValue.value.text,
            referenceUris.value.size
        )
        val includedTokenReferences = tokenReferenceUris
        // Frame mode imports at most two assets, with the roles first_frame and last_frame, and a
        // frame whose import returns null is dropped.
        val assets = when {
            usesBuiltInInputModes && h3Mode.value == "FIRST/LAST FRAME" -> {
                listOfNotNull(
                    firstFrameUri.value?.let { repository.importReferenceAsset(it, "首帧", "first_frame") },
                    lastFrameUri.value?.let { repository.importReferenceAsset(it, "尾帧", "last_frame") }
                )
            }
            else -> {
                val assetBuffer = mutableListOf<VideoReferenceAsset>()
                // Separate counters number each media kind on its own, so the sequence image,
                // video, image gives image names 1 and 2 and video name 1.
                var imageIndex = 0
                var videoIndex = 0
                var audioIndex = 0
                includedTokenReferences.forEach { uri ->
                    val isVideo = isVideoReferenceUri(context, uri)
                    val isAudio = isAudioReferenceUri(context, uri)
                    // Video is tested before audio, and built-in modes get a role for each media
                    // kind while other modes share one generic role.
                    val role = when {
                        usesBuiltInInputModes && isVideo -> "reference_video"
                        usesBuiltInInputModes && isAudio -> "reference_audio"
                        usesBuiltInInputModes -> "reference_image"
                        else -> "reference"
                    }
                    val name = when {
                        isVideo -> "视频${++videoIndex}"
                        isAudio -> "音频${++audioIndex}"
                        else -> "图片${++imageIndex}"
                    }
                    // Imports that return null are skipped, so assets can end up shorter than
                    // includedTokenReferences.
                    repository.importReferenceAsset(uri, name, role)?.let(assetBuffer::add)
                }
                assetBuffer
            }
        }
        val shotId = UUID.randomUUID().toString()
        val shot = StoryboardShot(
            id = shotId,
            order = 1,
            title = "视频生成",
            visualPrompt = prompt.trim(),
            durationSeconds = duration.intValue,
            durationMode = durationMode.value,
            ratio = ratio.value,
            resolution = resolution.value,
            audioMode = audioMode.value,
            modelName = api.selectedModel,
            apiConfigId = api.id,
            referenceAssetIds = assets.map { it.id },
            referenceAssetNames = assets.mapIndexed { index, asset ->
                asset.id to when {
                    // Unlike the import names, these labels use the position in assets across all
                    // kinds, so image, video, image is labelled 1, 2, 3, each with its own kind
                    // prefix.
                    asset.mimeType.startsWith("video/", ignoreCase = true) -> "视频${index + 1}"
                    asset.mimeType.startsWith("audio/", ignoreCase = true) -> "音频${index + 1}"
                    else -> "图${index + 1}"
                }
            }.toMap(),
            firstFrameReferenceAssetId = assets.firstOrNull { it.role == "first_frame" }?.id.orEmpty(),
            lastFrameReferenceAssetId = assets.firstOrNull { it.role == "last_frame" }?.id.orEmpty(),
            status = "queued"
        )
        // Keeps only the first episode and replaces its shots with this single shot.
        val episode = project.episodes.first().copy(shots = listOf(shot))
        // The project is stored with its assets and shot before the batch that points to it is
        // saved.
        repository.upsertProject(project.copy(referenceAssets = assets, episodes = listOf(episode)))
        val batch = VideoGenerationBatch(
            id = UUID.randomUUID().toString(),
            projectId = project.id,
            episodeId = episode.id,
            name = "视频生成任务",
            shotIds = listOf(shot.id),
            apiConfigId = api.id,
            modelName = api.selectedModel
        )
        // saveBatch returns a workspace, which is passed to the caller through onWorkspaceChanged.
        onWorkspaceChanged(repository.saveBatch(batch))
        // Adding the id marks the batch as running for the screen, and the Set ignores a repeated
        // id.
        runningQuickBatchIds.value = runningQuickBatchIds.value + batch.id
        // The log is replaced rather than appended, so it shows only the latest submission.
        taskLog.value = listOf("任务已提交，后台生成中，锁屏后仍会继续")
        // The worker is enqueued only after saveBatch, so the batch id it receives already refers
        // to a stored batch.
        QuickVideoBatchWorker.enqueue(context, batch.id, false)
        lastSubmitTimeMs.value = System.currentTimeMillis()
        Toast.makeText(context, "已提交生成，请在生成历史中查看任务详情。", Toast.LENGTH_SHORT).show()
    }
}
