package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import com.calsatec.model.MotionApiConfig

/** A prompt mention of an attached reference: @图2, @视频1 or @音频3 (1-based). */
internal val QuickVideoMediaReferenceRegex = Regex("@(?:图|视频|音频)(\\d+)")

/** The mention in its stored form, @图N. */
internal fun canonicalReference(match: MatchResult): String = "@图${match.groupValues[1]}"

/** The attached references the prompt mentions, in mention order, each once. */
internal fun extractQuickVideoReferencedMedia(prompt: String, references: List<Uri>): List<Uri> =
    QuickVideoMediaReferenceRegex.findAll(prompt)
        .mapNotNull(QuickVideoReferencedMediaIndexes)
        .distinct()
        .mapNotNull { references.getOrNull(it) }
        .toList()

/** Rewrites the mentions of attached references (1..referenceCount) to @图N; others stay as typed. */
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
