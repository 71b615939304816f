/*
 * Runs one status check on a video task and reduces its status string to one of three results. A
 * finished task gives completed with an absolute result URL and progress 100. A failed task gives
 * failed with a message. Anything else gives pending with a progress message, which is also passed
 * to onLog. Any exception, including a failed task lookup, returns pending, so the caller keeps
 * polling instead of stopping.
 */
package com.calsatec.data

/** Polls a video task once and maps its state to a [VideoPollResult]. */
internal suspend fun pollVideoStatus(
    preferences: PreferencesManager,
    taskId: String,
    onLog: (String) -> Unit,
): VideoPollResult {
    return try {
        val base = preferences.remoteContentUrl.trimEnd('/')
        val task = UnifiedAppApi.task(preferences, taskId).getOrThrow()
        val status = task.status
        when (status) {
            "success", "completed", "complete", "succeeded" -> {
                val resultPath = task.resultUrl.trim()
                val full = if (resultPath.startsWith("http://") || resultPath.startsWith("https://")) {
                    resultPath
                } else {
                    "$base/${resultPath.trimStart('/')}"
                }
                VideoPollResult("completed", full, "视频生成完成", progress = 100f)
            }
            "failed", "failure", "canceled", "error", "cancelled" -> {
                VideoPollResult(
                    "failed",
                    message = task.errorMessage.ifBlank {
                        // A cancelled task with no error message gets an empty message, while
                        // other failures get a default failure text.
                        if (status in setOf("cancelled", "canceled")) "" else "视频生成失败"
                    },
                )
            }
            else -> {
                val waiting =
                    when (status) {
                        "pending", "queued" -> "已提交，等待生成"
                        "cancel_requested" -> "正在取消任务"
                        else -> task.submissionStage.ifBlank { "已提交，正在生成" }
                    }
                onLog(waiting)
                VideoPollResult("pending", message = waiting)
            }
        }
    } catch (e: Throwable) {
        // The exception message is appended to the text, and onLog is not called on this path.
        VideoPollResult("pending", message = "网络暂时不可用，将继续查询：${e.message.orEmpty()}")
    }
}
