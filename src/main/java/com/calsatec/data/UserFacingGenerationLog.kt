/*
 * Turns raw generation log lines and timing values into short Chinese status text for the user.
 * mapLine is the central filter: it drops blank or technical lines, rewrites known phrases to
 * fixed messages in first-match order, and passes other lines only if they contain a user-facing
 * keyword. The image and video entry points differ only in which save message mapLine returns.
 * visibleLines runs mapLine over a list, drops consecutive repeats and keeps the last 20. The
 * timer helpers build elapsed and estimate text on top of formatSeconds, and no state is kept
 * between calls.
 */
package com.calsatec.data

object UserFacingGenerationLog {
    fun formatProgress(progress: Float, source: String): String {
        // Progress is clamped and then truncated, so 0.456 gives 45, and a value of 1.7 gives 100;
        // the "completed" and "queued" sources ignore it.
        val percent = (progress.coerceIn(0f, 1f) * 100).toInt()
        return when (source) {
            "completed" -> "已完成 100%"
            "queued" -> "排队中 0%"
            "upstream" -> "云端进度 $percent%"
            else -> "预计进度 $percent%"
        }
    }

    fun imageLine(raw: String): String? = mapLine(raw, video = false)
    fun videoLine(raw: String): String? = mapLine(raw, video = true)
    fun imageLines(raw: List<String>): List<String> = visibleLines(raw, video = false)
    fun videoLines(raw: List<String>): List<String> = visibleLines(raw, video = true)

    fun formatElapsed(seconds: Long): String = "已用 ${formatSeconds(seconds)}"

    fun formatEstimate(estimatedSeconds: Int?): String {
        // Null, zero and negative estimates all fall back to the placeholder text.
        return if (estimatedSeconds != null && estimatedSeconds > 0) {
            "预计约 ${formatSeconds(estimatedSeconds.toLong())}"
        } else {
            "预计时间统计中"
        }
    }

    fun formatTimer(
        elapsedSeconds: Long,
        estimatedSeconds: Int?,
        upstreamRemainingSeconds: Int = -1
    ): String {
        // A positive upstream remaining time is turned into a total by adding the elapsed time,
        // e.g. elapsed 30 and remaining 90 give "预计约 2分0秒"; the default of -1 selects the stored
        // estimate instead.
        val estimate = if (upstreamRemainingSeconds > 0) {
            "预计约 ${formatSeconds(upstreamRemainingSeconds + elapsedSeconds)}"
        } else {
            formatEstimate(estimatedSeconds)
        }
        return "${formatElapsed(elapsedSeconds)} · $estimate"
    }

    fun formatSeconds(seconds: Long): String {
        // Negative input prints "0秒". For 3725 this gives 1 hour, 2 minutes and 5 seconds, so
        // "1小时2分5秒"; smaller units are kept even when zero, so 3600 prints "1小时0分0秒".
        val safe = seconds.coerceAtLeast(0L)
        val hours = safe / 3600
        val minutes = (safe % 3600) / 60
        val remainSeconds = safe % 60
        return when {
            hours > 0 -> "${hours}小时${minutes}分${remainSeconds}秒"
            minutes > 0 -> "${minutes}分${remainSeconds}秒"
            else -> "${remainSeconds}秒"
        }
    }

    private fun visibleLines(raw: List<String>, video: Boolean): List<String> {
        val mapped = mutableListOf<String>()
        for (line in raw) {
            val next = mapLine(line, video) ?: continue
            // Only adjacent duplicates are removed: A, A, B gives A, B, but A, B, A keeps all
            // three. Removal happens before the cap of 20.
            if (mapped.lastOrNull() != next) mapped.add(next)
        }
        return mapped.takeLast(20)
    }

    private fun mapLine(raw: String, video: Boolean): String? {
        // Newlines become spaces before trimming, so a multi-line entry is mapped as one line.
        val line = raw.replace('\n', ' ').trim()
        if (line.isBlank()) return null

        val lower = line.lowercase()
        // The technical check runs before every rewrite, so even a known phrase is dropped if it
        // also contains a marker such as "轮询".
        if (isTechnical(lower, line)) return null

        if (line.contains("任务已加入队列")) return "任务已加入队列"
        // The checks below return on the first match, so their order decides the output; for
        // example, "任务已创建，准备提交" skips the created branch because it contains "准备" and reaches the
        // submitted branch instead.
        when (line) {
            "正在准备视频参数",
            "正在创建云端任务",
            "已提交，正在生成",
            "已提交，等待生成" -> return line
        }

        if (line.startsWith("模型:") || line.startsWith("模型：")) {
            // When a delimiter is absent, substringAfter returns the whole string, so both the
            // ASCII and the full-width colon forms reduce to the text after the label.
            return "模型：" + line.substringAfter(':').substringAfter('：').trim()
        }
        if (line.startsWith("参数:") || line.startsWith("参数：")) {
            return "参数：" + line.substringAfter(':').substringAfter('：').trim()
        }
        if (line.contains("引用图片") || (line.contains("参考图") && line.contains("张"))) {
            return line.replace("引用图片", "参考图").replace(":", "：")
        }
        if (line.contains("后台生成任务已启动")) return "开始排队"
        if (line.contains("后台查询任务已启动")) return "开始查询已提交任务"
        if (line.contains("开始继续查询")) return "正在查询已提交任务"
        if (line.contains("开始后台生成") || line.contains("开始生图请求") || line.contains("开始统一媒体生图")) {
            return "开始生成"
        }
        if (line.contains("用户确认重新提交")) return "已重新提交任务"
        if (line.contains("用户发起继续查询")) return "正在查询已提交任务"
        if (line.contains("用户已取消") || line.contains("任务已取消")) return "任务已取消"
        if (line.contains("上传参考") || line.contains("正在上传")) {
            return line.replace("...", "").trim()
        }
        if (line.contains("云端任务已创建") || (line.contains("任务已创建") && !line.contains("准备"))) {
            // Keeps the text before the first full-width comma, and uses the default message if
            // that part is blank.
            val status = line.substringBefore("，").ifBlank { "云端任务已创建" }
            return status
        }
        if (line.contains("任务已创建，准备提交")) return "任务已提交"
        if (line.contains("已提交，开始查询")) return "云端任务已提交，正在生成"
        if (line.contains("服务端任务查询暂时断线")) return "云端连接不稳定，稍后自动重试"
        // This check has to stay after the disconnect check above, because the disconnect text
        // also contains this phrase.
        if (line.contains("服务端任务查询")) return "云端生成中"
        if (line.contains("服务端已接管生成任务")) return "云端已接管生成任务"
        if (line.contains("继续查询服务端图片任务")) return "正在查询云端任务"
        if (line.contains("正在生成") || line.contains("等待上游")) {
            return "正在生成"
        }
        if (line.contains("正在保存") || line.contains("已获取生成结果")) {
            return if (video) "正在保存视频" else "正在保存图片"
        }
        if (line.contains("正在下载生成视频")) return "正在保存视频"
        if (line.contains("视频已保存")) return "视频已保存"
        if (line.contains("生成完成") || line.contains("已加入生成历史") || line.contains("已完成")) {
            return "生成完成，已加入历史"
        }
        if (line.contains("提交响应连接中断")) return "提交结果待确认，请稍后继续查询"
        if (line.contains("网络恢复")) return "网络已恢复，继续处理"
        if (line.contains("生成失败") || line.contains("提交失败") || line.contains("查询失败")) {
            // Falls back to the whole line when nothing follows the colon.
            val detail = line.substringAfter("：").substringAfter(":").ifBlank { line }
            return "生成失败：" + sanitizeError(detail)
        }
        if (line.contains("已载入") && (line.contains("参考") || line.contains("素材"))) {
            // Uses the first run of digits, so "已载入 3 个素材" becomes "已载入 3 个参考素材".
            val count = Regex("""\d+""").find(line)?.value
            return if (count != null) "已载入 $count 个参考素材" else "已载入参考素材"
        }
        if (line.contains("最多支持") && line.contains("参考")) {
            return line
        }
        if (line.contains("画面比例自动适配") || line.contains("自动适配为")) return line
        // The fallback keeps unmatched lines only if they contain a marker keyword, and cuts them
        // to 80 characters.
        return if (looksUserFacing(line)) line.take(80) else null
    }

    private fun looksUserFacing(line: String): Boolean {
        val markers = listOf("排队", "提交", "上传", "生成", "保存", "完成", "失败", "取消", "查询", "参考", "模型", "参数")
        if (markers.none { line.contains(it) }) return false
        return !isTechnical(line.lowercase(), line)
    }

    private fun isTechnical(lower: String, line: String): Boolean {
        val markers = listOf(
            "api:", "api：", "base url", "端点", "post ", "get ", "http ",
            "请求体", "响应体", "响应 ", "策略", "协议", "轮询", "poll", "taskid",
            "url:", "json", "openai", "doubao", "toapis", "capability",
            "能力档案", "能力库", "声明式", "字段", "endpoint", "exception",
            "stack", "java.", "kotlin.", "content-type", "authorization",
            "license", "deviceid", "上游 api", "余额查询"
        )
        if (markers.any { lower.contains(it) }) return true
        // Any scheme-style "://" counts as technical, even without a listed marker.
        return line.contains("://")
    }

    private fun sanitizeError(raw: String): String {
        // Removes http and https links and "HTTP 504"-style status tokens, collapses whitespace
        // and trims edge punctuation; "HTTP 504 timeout" becomes "timeout".
        val withoutUrls = raw
            .replace(Regex("""(?i)https?://[^\s]+"""), "")
            .replace(Regex("""(?i)HTTP\s*\d+"""), "")
            .replace(Regex("""[\s]+"""), " ")
            .trim()
            .trim(':', '：', ',', '，')
        val lower = withoutUrls.lowercase()
        // "积分余额不足" is checked before the broader "余额不足". "401" matches anywhere in the text. All
        // other text is cut to 40 characters.
        return when {
            withoutUrls.isBlank() -> "请稍后重试"
            withoutUrls.contains("积分余额不足") -> "积分余额不足"
            lower.contains("balance") || withoutUrls.contains("余额不足") ->
                "失败代码YE-请联系开发团队处理恢复。"
            lower.contains("timeout") || withoutUrls.contains("超时") -> "等待超时，请稍后继续查询"
            lower.contains("resolution") || withoutUrls.contains("分辨率") || withoutUrls.contains("不支持") ->
                withoutUrls.take(40)
            lower.contains("unauthorized") || lower.contains("401") || withoutUrls.contains("密钥") ->
                "授权失败，请稍后重试"
            else -> withoutUrls.take(40)
        }
    }
}
