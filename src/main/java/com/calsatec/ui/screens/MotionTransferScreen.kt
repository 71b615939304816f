package com.calsatec.ui.screens

import android.net.Uri
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.calsatec.data.CreditApiResult
import com.calsatec.data.MotionCreditQuote
import com.calsatec.data.MotionTransferProtocol
import com.calsatec.data.MotionTransferWorker
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RemoteCredits
import com.calsatec.data.RemoteMotionRelay
import com.calsatec.model.GeneratedVideo
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.backgroundPrimary
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 动作迁移（视频标签页的一部分）：选择人物图、参考动作视频和动作迁移模型，查看云端积分报价，
 * 提交到后台（MotionTransferWorker），在历史中跟进进度、停止、播放并保存结果。
 */
@Composable
fun MotionTransferScreen(prefsManager: PreferencesManager, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val motionPersonImageUriString = remember(calculation = MotionPersonImageUriStateFactory)
    val motionReferenceVideoUriString = remember(calculation = MotionReferenceVideoUriStateFactory)
    val personPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), MotionPersonImageUriAction(motionPersonImageUriString))
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), MotionReferenceVideoUriAction(motionReferenceVideoUriString))
    val currentApi = remember { mutableStateOf(prefsManager.getCurrentMotionTransferApi()) }
    val showModelPicker = remember { mutableStateOf(false) }
    val prompt = remember { mutableStateOf("") }
    val promptDraft = remember { mutableStateOf<String?>(null) }
    val sourceDurationMs = remember { mutableLongStateOf(0L) }
    val quote = remember { mutableStateOf<CreditApiResult<MotionCreditQuote>?>(null) }
    val videos = remember { mutableStateOf(prefsManager.getGeneratedVideos()) }
    val submitting = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val playing = remember { mutableStateOf<GeneratedVideo?>(null) }
    // A new entry keeps GeneratedVideo's own ratio and resolution.
    val defaults = remember { GeneratedVideo(id = "") }
    val refresh: () -> Unit = { videos.value = prefsManager.getGeneratedVideos() }

    // The reference video's length is what the cloud bills.
    LaunchedEffect(motionReferenceVideoUriString.value) {
        val uri = motionReferenceVideoUriString.value ?: return@LaunchedEffect
        sourceDurationMs.longValue = readSourceDurationMs(context, Uri.parse(uri))
    }
    LaunchedEffect(currentApi.value.id, motionReferenceVideoUriString.value, sourceDurationMs.longValue) {
        val api = currentApi.value
        if (motionReferenceVideoUriString.value == null || !RemoteMotionRelay.isBuiltInCloudApi(api.id)) {
            quote.value = null
            return@LaunchedEffect
        }
        val workflowKey = if (api.id == RemoteMotionRelay.YOUYUN_API_ID) "youyun" else "aigate"
        val resolution = defaults.resolution.filter(Char::isDigit).toIntOrNull() ?: 0
        quote.value = RemoteCredits.quote(prefsManager, workflowKey, resolution, sourceDurationMs.longValue)
    }
    // While entries run in the background, the screen re-reads them each second.
    val running = videos.value.any { it.status == "pending" || it.status == "processing" }
    LaunchedEffect(running) {
        while (running) {
            delay(1000)
            refresh()
        }
    }

    val submit: () -> Unit = {
        val personUri = motionPersonImageUriString.value
        val videoUri = motionReferenceVideoUriString.value
        val api = currentApi.value
        if (personUri != null && videoUri != null) {
            submitting.value = true
            scope.launch {
                val id = UUID.randomUUID().toString()
                runCatching { copyInputs(context, Uri.parse(personUri), id, Uri.parse(videoUri)) }
                    .onSuccess { (personPath, videoPath) ->
                        prefsManager.upsertGeneratedVideo(
                            GeneratedVideo(
                                id = id,
                                apiConfigId = api.id,
                                personImagePath = personPath,
                                referenceVideoPath = videoPath,
                                prompt = prompt.value,
                                motionMode = prefsManager.getMotionTransferMode(),
                                modelName = api.selectedModel,
                                sourceDurationMs = sourceDurationMs.longValue
                            )
                        )
                        MotionTransferWorker.enqueue(context, id)
                        message.value = ""
                        refresh()
                    }
                    .onFailure { message.value = it.message ?: "提交失败" }
                submitting.value = false
            }
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(backgroundPrimary).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 12.dp)) {
                Text("动作迁移", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = onBack) { Text("返回视频生成", fontSize = 12.sp) }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("动作迁移模型：${currentApi.value.name.ifBlank { currentApi.value.selectedModel }}", color = textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { showModelPicker.value = true }) { Text("选择模型", fontSize = 12.sp) }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (motionPersonImageUriString.value == null) "未选择人物图" else "已选择人物图", color = textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { personPicker.launch("image/*") }) { Text("选择人物图", fontSize = 12.sp) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (motionReferenceVideoUriString.value == null) "未选择参考视频" else "已选择参考视频", color = textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { videoPicker.launch("video/*") }) { Text("选择参考视频", fontSize = 12.sp) }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("提示词", color = accentGreen, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { promptDraft.value = prompt.value }) { Text("全屏编辑", fontSize = 12.sp) }
            }
            OutlinedTextField(
                value = prompt.value,
                onValueChange = { prompt.value = it },
                placeholder = { Text("输入提示词...", color = textSecondary, fontSize = 13.sp) },
                maxLines = 4,
                shape = RoundedCornerShape(12.dp),
                colors = videoFieldColors(),
                modifier = Modifier.fillMaxWidth()
            )
        }
        quote.value?.let { result ->
            item {
                val value = result.value
                if (value != null) {
                    Text("预计消耗 ${value.requiredCredits} 积分（${value.billableSeconds} 秒），余额 ${value.balanceCredits}", color = textSecondary, fontSize = 12.sp)
                } else {
                    Text(result.message.ifBlank { "积分报价失败" }, color = accentRed, fontSize = 12.sp)
                }
            }
        }
        item {
            Button(
                onClick = submit,
                enabled = !submitting.value && motionPersonImageUriString.value != null && motionReferenceVideoUriString.value != null,
                modifier = Modifier.fillMaxWidth()
            ) { Text("开始动作迁移") }
            if (message.value.isNotBlank()) Text(message.value, color = accentRed, fontSize = 11.sp)
        }
        item { Text("生成历史", color = textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 15.sp) }
        VideoHistoryListContent(
            videos = videos.value,
            onPlay = { playing.value = it },
            onStop = { video ->
                prefsManager.updateGeneratedVideo(video.id, StoppedVideoMapper)
                refresh()
            },
            onFetch = { video ->
                prefsManager.updateGeneratedVideo(video.id, ResumingVideoMapper)
                MotionTransferWorker.enqueue(context, video.id)
                refresh()
            },
            onReupload = { video ->
                prefsManager.updateGeneratedVideo(video.id) { it.copy(taskId = "", status = "pending", progress = 0f, errorMessage = null, statusMessage = null) }
                MotionTransferWorker.enqueue(context, video.id)
                refresh()
            },
            onDelete = { video ->
                prefsManager.deleteGeneratedVideo(video.id)
                refresh()
            },
        ).invoke(this)
        item { Spacer(Modifier.height(24.dp)) }
    }

    if (showModelPicker.value) {
        MotionModelPicker(
            apiConfigs = listOf(MotionTransferProtocol.cloudApiConfig(), MotionTransferProtocol.youyunApiConfig()) + prefsManager.getMotionApiConfigs(),
            currentApi = currentApi.value,
            onSelect = { api, model ->
                currentApi.value = api.copy(selectedModel = model)
                prefsManager.saveCurrentMotionTransferSelection(api.id, model)
                showModelPicker.value = false
            },
            onDismiss = { showModelPicker.value = false }
        )
    }
    promptDraft.value?.let { draft ->
        MotionFullscreenPromptDialog(
            title = "提示词",
            text = draft,
            onTextChange = { promptDraft.value = it },
            onDismiss = { promptDraft.value = null },
            onConfirm = {
                prompt.value = draft
                promptDraft.value = null
            }
        )
    }
    playing.value?.let { video ->
        Dialog(onDismissRequest = { playing.value = null }) {
            Column {
                AndroidView(
                    factory = { viewContext ->
                        VideoView(viewContext).apply {
                            setVideoPath(video.resultVideoPath)
                            setOnPreparedListener { it.isLooping = true; start() }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp)
                )
                TextButton(onClick = {
                    scope.launch {
                        val saved = saveVideoPathToGallery(context, video.resultVideoPath.orEmpty(), "motion_${video.id}.mp4")
                        Toast.makeText(context, if (saved) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("保存到相册") }
            }
        }
    }
}
