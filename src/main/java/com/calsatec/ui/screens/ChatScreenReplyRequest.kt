/*
 * Builds the JSON body for a chat-completion request from prepared attachments, the conversation's
 * system prompt, prior messages and the new user prompt. The messages array is filled in a fixed
 * order: an attachment-status system message, the conversation's own system prompt if present,
 * non-blank history, then one final user message. That user message is a plain string when there
 * are no attachments, or an array of typed parts (text, image_url, video_url, input_audio, file)
 * built per attachment. The model id and optional reasoning_effort and tools fields are added to
 * the top-level object last.
 */
package com.calsatec.ui.screens

import com.calsatec.data.UserFacingGenerationLog
import com.calsatec.model.ChatConversation
import org.json.JSONArray
import org.json.JSONObject

object ChatScreenReplyRequest {

    /**
     * 根据已处理的附件、对话的系统提示词和历史消息构建聊天回复的 JSON 请求体。
     */
    internal fun buildRequestBody(
        prepared: List<PreparedChatAttachment>,
        conversation: ChatConversation?,
        messages: List<UiChatMessage>,
        userPrompt: String,
        modelId: String,
        reasoningEffort: String,
        includeOriginalVideo: Boolean,
        includeOriginalFiles: Boolean,
        sendReasoningEffort: Boolean,
        allowTools: Boolean
    ): JSONObject {
        val arr = JSONArray()
        // Counts prepared items whose source is a video, one per item rather than per frame; two
        // videos plus one image give 2.
        val totalVideoFrames = prepared.count { it.source.isVideo }
        // Picks the status wording by case: full-video wording only when a video exists and
        // includeOriginalVideo is set, keyframe wording for other video cases, a generic note for
        // non-video attachments, and a no-file note for an empty list.
        val videoPayloadStatus = when {
            totalVideoFrames > 0 && includeOriginalVideo ->
                "本次请求尝试附加 $totalVideoFrames 个完整视频文件。请先验证自己能否实际读取视频画面；如果无法访问视频内容，只回复标记 [[VIDEO_UNAVAILABLE]]，不要假装已经读取。只有确实读取到画面后，才可以分析完整视频。"
            totalVideoFrames > 0 ->
                "当前消息只包含从 $totalVideoFrames 个视频中按时间顺序提取的关键帧，不包含原视频文件和音轨。必须明确说明只能分析这些关键帧，不能声称已读取完整视频、声音或连续帧。"
            prepared.isNotEmpty() -> "当前消息包含附件，但不包含视频。必须依据实际收到的附件类型回答。"
            else -> "当前消息没有附带视频或其他文件。不得声称已经收到、读取或处理了用户文件。"
        }
        // This status message is always the first entry, so it precedes the conversation's own
        // system prompt.
        arr.put(JSONObject().apply {
            put("role", "system")
            put("content", "附件状态是 App 提供的事实，必须严格遵守：$videoPayloadStatus 只有响应中实际包含可下载地址或文件附件时，才可以说已经生成并发送了文件。")
        })
        // The conversation prompt is trimmed and skipped when the conversation or prompt is null
        // or blank.
        conversation?.systemPrompt?.trim()?.takeIf { it.isNotBlank() }?.let { prompt ->
            arr.put(JSONObject().apply { put("role", "system"); put("content", prompt) })
        }
        // History entries with blank text are dropped; the role string is copied as it stands.
        messages.forEach { message ->
            if (message.text.isNotBlank()) arr.put(JSONObject().apply { put("role", message.role); put("content", message.text) })
        }
        if (prepared.isEmpty()) {
            arr.put(JSONObject().apply { put("role", "user"); put("content", userPrompt) })
        } else {
            val content = JSONArray()
            prepared.forEachIndexed { index, item ->
                if (item.source.isVideo) {
                    // A remote video URL is preferred over the inline data URL.
                    val fullVideoDataUrl = item.remoteVideoUrl ?: item.directDataUrl
                    // When includeOriginalVideo is set but neither URL exists, this video adds no
                    // parts, because the keyframe branch below runs only when includeOriginalVideo
                    // is false.
                    if (includeOriginalVideo && fullVideoDataUrl != null) {
                        content.put(JSONObject().apply {
                            put("type", "text")
                            put(
                                "text",
                                "完整视频附件${index + 1}：${item.source.resolvedName}，类型 ${item.source.mimeType}。请直接读取附件中的画面内容。"
                            )
                        })
                        content.put(JSONObject().apply {
                            put("type", "video_url")
                            put("video_url", JSONObject().apply {
                                put("url", fullVideoDataUrl)
                                put("filename", item.source.resolvedName)
                                put("mime_type", item.source.mimeType)
                            })
                        })
                    }
                    if (!includeOriginalVideo) {
                        // Remote frame URLs win; local frame data URLs are used only when the
                        // remote list is empty.
                        val extractedFrames = item.remoteFrameUrls.ifEmpty { item.frameDataUrls }
                        // 没有远端帧时间时，以帧序号作为秒数
                        val extractedTimes = item.remoteFrameTimes.ifEmpty {
                            extractedFrames.mapIndexed { frame, _ -> frame.toDouble() }
                        }
                        // A video with no frames from either source contributes nothing to the
                        // content array.
                        if (extractedFrames.isNotEmpty()) {
                            // getOrNull falls back to the frame index when the times list is
                            // shorter; with 3 frames and times [0.0, 2.5], frame 2 reads 2.5
                            // truncated by toLong to 2, and frame 3 reads 2.
                            val timeLines = extractedFrames.mapIndexed { frame, _ ->
                                val seconds = extractedTimes.getOrNull(frame) ?: frame.toDouble()
                                "第${frame + 1}帧=${UserFacingGenerationLog.formatSeconds(seconds.toLong())}"
                            }.joinToString("；")
                            val audioText = if (item.hasAudio) "视频包含音轨。" else "未检测到音轨。"
                            // The duration sentence is left out when durationSeconds is zero or
                            // negative.
                            val durationText = if (item.durationSeconds > 0) {
                                "视频时长约${UserFacingGenerationLog.formatSeconds(item.durationSeconds.toLong())}。"
                            } else ""
                            content.put(JSONObject().apply {
                                put("type", "text")
                                put("text", "参考视频${index + 1}：${durationText} 以下 ${extractedFrames.size} 张图片是按时间顺序抽取的关键帧。$timeLines。$audioText 请仔细阅读每张图片中出现的字幕文字并逐字记录，同时结合音频中的语音内容转录对话。注意区分不同角色的台词，保持时间顺序。如果字幕与语音内容不完全一致，以音频为准。请分析视频内容、动作、镜头变化和叙事顺序。")
                            })
                            extractedFrames.forEach { frameDataUrl ->
                                content.put(JSONObject().apply {
                                    put("type", "image_url")
                                    put("image_url", JSONObject().apply { put("url", frameDataUrl) })
                                })
                            }
                            // The audio part is added only for a non-blank audioDataUrl and is
                            // always labelled wav.
                            if (item.audioDataUrl.isNotBlank()) {
                                content.put(JSONObject().apply {
                                    put("type", "input_audio")
                                    put("input_audio", JSONObject().apply {
                                        put("data", item.audioDataUrl)
                                        put("format", "wav")
                                    })
                                })
                            }
                        }
                    }
                } else if (item.source.isImage) {
                    // An image without a directDataUrl is left out with no text note.
                    item.directDataUrl?.let { imageDataUrl ->
                        content.put(JSONObject().apply {
                            put("type", "image_url")
                            put("image_url", JSONObject().apply { put("url", imageDataUrl) })
                        })
                    }
                } else {
                    // For other files, extracted text takes priority, then the page-image note
                    // when frame images exist, otherwise a note pointing at the original file.
                    content.put(JSONObject().apply {
                        put("type", "text")
                        put("text", buildString {
                            append("附件${index + 1}：${item.source.resolvedName}")
                            if (item.extractedText.isNotBlank()) {
                                append("\n以下是自动提取的文件正文：\n")
                                append(item.extractedText)
                            } else if (item.frameDataUrls.isNotEmpty()) {
                                append("\n以下图片是自动转换的 PDF 页面，请结合页面内容分析。")
                            } else {
                                append("\n未能在本地提取正文，请读取随请求发送的原文件。")
                            }
                        })
                    })
                    // Page images are appended after the text part even when extracted text was
                    // also included.
                    item.frameDataUrls.forEach { pdfFrameDataUrl ->
                        content.put(JSONObject().apply {
                            put("type", "image_url")
                            put("image_url", JSONObject().apply { put("url", pdfFrameDataUrl) })
                        })
                    }
                    // The file part needs both includeOriginalFiles and a non-null fileDataUrl;
                    // the original-file note from above is still written when it is absent.
                    if (includeOriginalFiles) {
                        item.fileDataUrl?.let { fileDataUrl ->
                            content.put(JSONObject().apply {
                                put("type", "file")
                                put("file", JSONObject().apply {
                                    put("filename", item.source.resolvedName)
                                    put("file_data", fileDataUrl)
                                })
                            })
                        }
                    }
                }
            }
            // The prompt is always the last part; a blank prompt becomes a default request here,
            // while the no-attachment path sends it unchanged.
            content.put(JSONObject().apply { put("type", "text"); put("text", userPrompt.ifBlank { "请分析这些参考素材" }) })
            arr.put(JSONObject().apply { put("role", "user"); put("content", content) })
        }
        return JSONObject().apply {
            put("model", modelId)
            put("messages", arr)
            if (sendReasoningEffort) {
                // reasoning_effort is written only when requested and the mapped value is
                // non-null.
                reasoningEffort.chatReasoningEffortValue()?.let { put("reasoning_effort", it) }
            }
            // Tools are attached with tool_choice set to auto, leaving tool use to the model.
            if (allowTools) {
                put("tools", buildChatAppToolsJson())
                put("tool_choice", "auto")
            }
        }
    }
}
