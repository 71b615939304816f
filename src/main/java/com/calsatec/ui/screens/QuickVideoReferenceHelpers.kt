package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import com.calsatec.model.MotionApiConfig

/** A prompt mention of an attached reference: @图2, @视频1 or @音频3 (1-based). */
internal val QuickVideoMediaReferenceRegex = Regex("@(?:图|视频|音频)(\\d+)")

/**
 * The mention in its stored form: as typed, its kind and number, as the submit's aliases name the
 * references (图1, 视频2, 音频3 by position).
 */
internal fun canonicalReference(match: MatchResult): String = match.value

/** The attached references the prompt mentions, in mention order, each once. */
internal fun extractQuickVideoReferencedMedia(prompt: String, references: List<Uri>): List<Uri> =
    QuickVideoMediaReferenceRegex.findAll(prompt)
        .mapNotNull(QuickVideoReferencedMediaIndexes)
        .distinct()
        .mapNotNull { references.getOrNull(it) }
        .toList()

/**
 * Puts each mention of an attached reference (1..referenceCount) in its stored form through
 * canonicalReference, which keeps it as typed; other mentions stay as typed too.
 */
internal fun normalizeQuickVideoReferencedPrompt(prompt: String, referenceCount: Int): String =
    QuickVideoMediaReferenceRegex.replace(prompt) { match ->
        val number = QuickVideoReferencedPromptNumbers(match)
        if (number != null && number in 1..referenceCount) QuickVideoReferencePrefixReferences(match) else match.value
    }

private fun referenceMimeType(context: Context, uri: Uri): String =
    runCatching { context.contentResolver.getType(uri) }.getOrNull()
        ?: android.webkit.MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(uri.lastPathSegment.orEmpty().substringAfterLast('.', "").lowercase())
        ?: ""

internal fun isVideoReferenceUri(context: Context, uri: Uri): Boolean =
    referenceMimeType(context, uri).startsWith("video/") || uri.toString().startsWith("{video}")

internal fun isAudioReferenceUri(context: Context, uri: Uri): Boolean =
    referenceMimeType(context, uri).startsWith("audio/")

/** The model name shown on the model card: a server-managed model by its name, another by its id. */
internal fun userFacingVideoModelName(api: MotionApiConfig): String =
    if (api.serverManaged) api.name.ifBlank { api.selectedModel } else api.selectedModel

internal suspend fun SnackbarHostState.showModelNotSelectedSnackbar() { showSnackbar("请先选择云端视频模型") }

internal suspend fun SnackbarHostState.showReferenceErrorSnackbar(message: String) { showSnackbar(message) }

internal suspend fun SnackbarHostState.showTokenEstimateNotReadySnackbar() { showSnackbar("费用预估尚未完成，请稍候再提交") }

internal suspend fun SnackbarHostState.showFirstFrameRequiredSnackbar() { showSnackbar("请先上传首帧") }

internal suspend fun SnackbarHostState.showReferenceRequiredSnackbar() { showSnackbar("请先添加参考素材") }

internal suspend fun SnackbarHostState.showVideoNotAllowedInFrameModeSnackbar() { showSnackbar("首尾帧模式不支持视频素材") }

/** The kind of an attached reference, by its MIME type; anything neither video nor audio is an image. */
internal enum class ReferenceMediaKind { Image, Video, Audio }

internal fun referenceMediaKind(context: Context, uri: Uri): ReferenceMediaKind = when {
    isVideoReferenceUri(context, uri) -> ReferenceMediaKind.Video
    isAudioReferenceUri(context, uri) -> ReferenceMediaKind.Audio
    else -> ReferenceMediaKind.Image
}

/** The file name the provider shows for [uri], or null when it has none. */
internal fun Context.queryDisplayName(uri: Uri): String? =
    runCatching {
        contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()?.takeIf { it.isNotBlank() }

/** True while the text before the caret ends in a mention being typed (@ or @图 with digits) and references exist. */
internal fun androidx.compose.ui.text.input.TextFieldValue.hasActiveReferenceMention(referenceCount: Int): Boolean {
    if (referenceCount <= 0) return false
    val before = text.substring(0, selection.end.coerceIn(0, text.length))
    return Regex("@(?:图\\d*)?$").containsMatchIn(before)
}

/** The model's ratios, resolutions and durations as one line, e.g. 16:9/9:16，720p/1080p，5s/10s. */
internal fun builtInVideoOptionsAscii(ratios: List<String>, resolutions: List<String>, durations: List<Int>): String =
    listOf(
        ratios.joinToString("/", transform = VideoInputModeDescriptionDetail),
        resolutions.joinToString("/", transform = VideoInputModeDescriptionDetail),
        durations.sorted().joinToString("/") { "${it}s" }
    ).filter { it.isNotBlank() }.joinToString("，")

/**
 * The upload order of the reference strip: the kept entries of [order] (then of [references]) in
 * their order, followed by newly added images, videos and audios.
 */
internal fun orderedUpload(order: List<Uri>, images: List<Uri>, videos: List<Uri>, audios: List<Uri>, references: List<Uri>): List<Uri> {
    val current = images + videos + audios
    return ((order + references).filter { it in current } + current).distinct()
}

/** The hint under the input mode chips: what the mode takes, and the model's options. */
internal fun videoInputModeDescription(
    mode: String,
    supportsReferenceImages: Boolean,
    supportsReferenceVideos: Boolean,
    supportsReferenceAudios: Boolean,
    aspectRatioOptions: List<String>,
    resolutionOptions: List<String>,
    durations: List<Int>,
): String {
    val kinds = buildList {
        if (supportsReferenceImages) add("图片")
        if (supportsReferenceVideos) add("视频")
        if (supportsReferenceAudios) add("音频")
    }
    val modeText = when (mode) {
        "FIRST/LAST FRAME" -> "首尾帧：上传首帧图片（必填）与尾帧图片（可选），提示词中用 @首帧、@尾帧 引用"
        "REFERENCE" -> if (kinds.isEmpty()) "参考生视频：当前模型不支持参考素材" else "参考生视频：上传${kinds.joinToString("、")}，输入@关联"
        else -> "文生视频：只用文字描述生成"
    }
    return listOf(modeText, builtInVideoOptionsAscii(aspectRatioOptions, resolutionOptions, durations))
        .filter { it.isNotBlank() }
        .joinToString("；")
}

/** A generated image's local file as a Uri, or null when it was never saved. */
internal fun com.calsatec.model.GeneratedImage.localUri(): Uri? =
    localPath?.takeIf { it.isNotBlank() }?.let { Uri.fromFile(java.io.File(it)) }

/** The name a generated image shows: its result name, else its prompt. */
internal fun com.calsatec.model.GeneratedImage.displayTaskName(): String = resultName.ifBlank { prompt }
