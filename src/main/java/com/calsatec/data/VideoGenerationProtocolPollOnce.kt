/*
 * Polls a video-generation task once and turns the provider's reply into a VideoPollResult of
 * pending, completed or failed. Server-managed tasks and the built-in relay are handed to their
 * own pollers. Every other task gets an ordered list of candidate status URLs, built from the
 * saved poll URL, the capability's declared paths and provider-specific guesses. Each candidate is
 * queried in turn until one gives a definite answer. Network-level exceptions map to pending so
 * the caller keeps polling, and coroutine cancellation is rethrown.
 */
package com.calsatec.data

import android.util.Log
import com.calsatec.model.ModelCapability
import com.calsatec.model.MotionApiConfig
import java.io.IOException
import java.util.concurrent.CancellationException

internal suspend fun VideoGenerationProtocol.pollOnceWork(
    config: MotionApiConfig,
    taskId: String,
    preferences: PreferencesManager,
    onLog: (String) -> Unit,
    pollUrl: String,
    capability: ModelCapability?
): VideoPollResult {
    return try {
        // These routes return before any candidate URL is built, so the capability and provider
        // settings below never apply to them.
        if (config.serverManaged || UnifiedAppApi.isTask(taskId)) {
            return UnifiedAppApi.pollVideo(preferences, taskId, onLog)
        }
        if (VideoGenerationProtocol.isBuiltInRelayConfig(config)) {
            return RemoteVideoRelay.poll(preferences, taskId, onLog)
        }
        // A linked set keeps insertion order and drops duplicates. The saved pollUrl is tried
        // first, then declared capability paths, then guessed endpoints, and a URL that appears
        // twice is queried only once.
        val statusUrls = linkedSetOf<String>()
        if (pollUrl.isNotBlank()) statusUrls.add(pollUrl)
        val base = normalizeBase(config.baseUrl)
        // Declared poll paths may contain a task template. Each one is filled with taskId before
        // it is resolved against the base URL, and blank paths are skipped.
        capability?.let { capabilityPollPaths(it) }?.filter { it.isNotBlank() }?.forEach { path ->
            statusUrls.add(
                resolveCapabilityEndpoint(config.baseUrl, resolveTaskTemplate(path, taskId))
            )
        }
        if (isToApis(config.baseUrl)) {
            statusUrls.add(toApisUrl(config.baseUrl, "videos/generations/$taskId"))
            statusUrls.add(toApisUrl(config.baseUrl, "videos/generations/$taskId/result"))
            statusUrls.add(toApisUrl(config.baseUrl, "videos/generations/$taskId/output"))
        } else if (config.provider.equals("kling", ignoreCase = true)) {
            statusUrls.add("${base}videos/text2video/$taskId")
            statusUrls.add("${base}videos/image2video/$taskId")
        } else {
            statusUrls.add("${base}jobs/$taskId")
            statusUrls.add("${base}jobs/$taskId/result")
            statusUrls.add("${base}jobs/$taskId/output")
            statusUrls.add("${base}media/status?task_id=$taskId")
            statusUrls.add("${base}media/result?task_id=$taskId")
            statusUrls.add("${base}media/result/$taskId")
            statusUrls.add(resolveCapabilityEndpoint(config.baseUrl, "/v1/skills/tasks/status?task_id=$taskId"))
            statusUrls.add("${base}videos/generations/$taskId")
            statusUrls.add("${base}videos/generations/$taskId/result")
            statusUrls.add("${base}videos/generations/$taskId/output")
            statusUrls.add("${base}videos/tasks/$taskId")
            statusUrls.add("${base}tasks/$taskId")
        }

        // This holds only the most recent reason a candidate gave no answer, and it becomes the
        // final message if every candidate is exhausted.
        var lastError = "未找到可用的任务查询地址"
        statusUrls.forEach { url ->
            val request = authenticatedRequestBuilder(config, url).get().build()
            // Because forEach and use are inline, a plain return here exits pollOnceWork itself,
            // while return@forEach moves on to the next candidate URL.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                Log.d("CalsaTec-VideoGen", "poll ${response.code}, bytes=${body.length}")
                if (!response.isSuccessful) {
                    val message = errorMessage(body)
                    lastError = "查询失败 HTTP ${response.code}: $message"
                    // 404/405 only means this candidate endpoint is unsupported; try the next one.
                    if (response.code !in listOf(404, 405)) {
                        val failureCategory = classifyFailure(response.code, message)
                        return if (response.code in setOf(408, 425, 429, 500, 502, 503, 504)) {
                            VideoPollResult(
                                state = "pending",
                                message = "轮询暂时不可用，将稍后重试：$message",
                                endpoint = url,
                                pollUrl = url,
                                httpCode = response.code,
                                failureCategory = failureCategory
                            )
                        } else {
                            VideoPollResult(
                                state = "failed",
                                message = lastError,
                                endpoint = url,
                                pollUrl = url,
                                httpCode = response.code,
                                failureCategory = failureCategory
                            )
                        }
                    }
                    return@forEach
                }
                // An unparseable body does not fail the task. It is recorded and the next
                // candidate is tried.
                val json = parseObject(body)
                if (json == null) {
                    lastError = "查询接口返回非 JSON"
                    return@forEach
                }
                val responseShape = responseShape(json)
                // An error reported inside a successful HTTP body fails the task immediately,
                // before any video URL or status is looked at.
                val businessError = businessError(json)
                if (businessError != null) {
                    return VideoPollResult(
                        state = "failed",
                        message = businessError,
                        endpoint = url,
                        pollUrl = url,
                        responseShape = responseShape,
                        httpCode = response.code,
                        failureCategory = classifyFailure(response.code, businessError)
                    )
                }

                // The first non-blank value among the capability's declared result paths wins. The
                // generic findVideoUrl search is used only when none match.
                val declaredVideoUrl = capability?.let { capabilityResultPaths(it) }.orEmpty()
                    .asSequence()
                    .map { jsonPathString(json, it) }
                    .firstOrNull { it.isNotBlank() }.orEmpty()
                val videoUrl = VideoGenerationProtocol.resolveReturnedVideoUrl(
                    raw = declaredVideoUrl.ifBlank { findVideoUrl(json) },
                    responseUrl = url,
                    baseUrl = config.baseUrl
                )
                val declaredStatus = capability?.let { capabilityStatusPaths(it) }.orEmpty()
                    .asSequence()
                    .map { jsonPathString(json, it) }
                    .firstOrNull { it.isNotBlank() }
                // A declared status path takes precedence over the generic status keys. The value
                // is lowercased so the keyword checks below are case-insensitive.
                val status = (
                    declaredStatus
                        ?: findString(json, STATUS_KEYS)
                    )
                    .lowercase()
                // A video URL counts as completion even if the status field says otherwise,
                // because this check runs before the status is inspected.
                if (videoUrl.isNotBlank()) {
                    return VideoPollResult(
                        "completed",
                        videoUrl,
                        "生成完成",
                        endpoint = url,
                        pollUrl = url,
                        responseShape = responseShape,
                        httpCode = response.code
                    )
                }
                val declaredFailureStatus = capability?.let { capabilityFailureStatuses(it) }.orEmpty()
                    .any { status.matchesDeclaredStatus(it) }
                // Failure keywords are checked before success keywords. For example, "cancelled"
                // matches "cancel" and fails the task rather than falling through to pending.
                if (declaredFailureStatus || status.containsAny("fail", "error", "cancel", "reject", "refund", "失败", "错误", "取消", "拒绝", "退款")) {
                    val errorMessage = findString(json, ERROR_KEYS).ifBlank { "云端任务失败：$status" }
                    Log.d("CalsaTec-VideoGen", "poll task failed: ${body.replace('\n', ' ').take(1_600)}")
                    return VideoPollResult(
                        state = "failed",
                        message = errorMessage,
                        endpoint = url,
                        pollUrl = url,
                        responseShape = responseShape,
                        httpCode = response.code,
                        failureCategory = classifyFailure(response.code, errorMessage)
                    )
                }
                val declaredSuccessStatus = capability?.let { capabilitySuccessStatuses(it) }.orEmpty()
                    .any { status.matchesDeclaredStatus(it) }
                // A success status with no video URL is not reported as completed here. The code
                // first tries a result endpoint named in the response, and otherwise moves on to
                // the next candidate.
                if (declaredSuccessStatus || status.containsAny("success", "succeed", "complete", "finish")) {
                    // The task is done but the video may only be available from a separate result endpoint.
                    val resultEndpoint = findString(json, RESULT_ENDPOINT_KEYS).takeIf { it.isNotBlank() }
                    if (resultEndpoint != null) {
                        val resultUrl = VideoGenerationProtocol.resolveReturnedVideoUrl(
                            raw = resultEndpoint,
                            responseUrl = url,
                            baseUrl = config.baseUrl
                        )
                        onLog("云端报告任务完成，继续读取结果")
                        val result = VideoGenerationProtocol.fetchResultEndpoint(config, resultUrl)
                        // A null result falls through to the no-video message, so the remaining
                        // candidates still get a chance.
                        if (result != null) return result.copy(pollUrl = url)
                    }
                    lastError = "任务已完成但该结果端点没有视频地址"
                    return@forEach
                }
                // A final state with no video and no success status is recorded as the last error,
                // and the next candidate is tried.
                if (findIsFinal(json)) {
                    lastError = errorMessage(body).ifBlank { "视频任务已结束，但该结果端点没有返回视频结果" }
                    return@forEach
                }
                // Any other parseable response is treated as still running. The server's message
                // is preferred, then the status, then a generic in-progress text.
                val taskMessage = findString(json, MESSAGE_KEYS).ifBlank {
                    if (status.isBlank()) "任务处理中" else "任务状态：$status"
                }
                onLog(taskMessage)
                return VideoPollResult(
                    state = "pending",
                    message = taskMessage,
                    endpoint = url,
                    pollUrl = url,
                    responseShape = responseShape,
                    httpCode = response.code
                )
            }
        }
        // A completion hint without a video URL keeps the task pending instead of failing it.
        if (lastError.containsAny("完成", "结束", "completed", "finish", "success")) {
            // This point is reached only after every candidate was tried without a definite
            // answer. If all of them returned 404, lastError holds that HTTP message and the task
            // fails.
            VideoPollResult(state = "pending", message = lastError)
        } else {
            VideoPollResult(state = "failed", message = lastError)
        }
    } catch (error: Exception) {
        // Rethrowing cancellation lets coroutine cancellation propagate instead of being turned
        // into a failed poll result.
        if (error is CancellationException) throw error
        Log.e("CalsaTec-VideoGen", "poll failed", error)
        // The whole cause chain is walked. For example, a wrapper exception whose cause is a
        // socket timeout, which is an IOException, counts as transient and keeps the task pending.
        val transient = generateSequence<Throwable>(error) { it.cause }.any { cause -> cause is IOException }
        if (transient) {
            VideoPollResult(
                state = "pending",
                message = "网络暂时不可用，将继续查询：${error.message ?: "连接异常"}",
                pollUrl = pollUrl
            )
        } else {
            // Any non-network exception, such as a parsing or URL-building error, fails the task,
            // and the exception message is used when one is present.
            VideoPollResult(state = "failed", message = error.message ?: "任务查询异常")
        }
    }
}
