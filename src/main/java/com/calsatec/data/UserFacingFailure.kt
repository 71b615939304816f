/*
 * Turns raw failure text from image, video or audio generation into a short Chinese message for
 * the user, with each public entry point passing its own media label into one shared normalizer.
 * The normalizer masks URLs, tidies whitespace and edge punctuation, then walks a single ordered
 * `when`, where the first matching branch wins. Known app messages pass through, keyword groups
 * map to fixed messages, and anything unmatched falls back to the cleaned text or a generic label
 * message.
 */
package com.calsatec.data

object UserFacingFailure {
    fun image(raw: String): String = normalize(raw, "图片")

    fun video(raw: String): String = normalize(raw, "视频")

    fun audio(raw: String): String = normalize(raw, "音频")

    private fun normalize(raw: String, label: String): String {
        // URLs are masked before any matching, so words inside hostnames or query strings cannot
        // trigger a keyword branch; whitespace runs collapse to one space and ASCII or full-width
        // colons and commas are stripped from both ends.
        var text = raw
            .replace(Regex("(?i)https?://[^\\s]+"), "[地址已隐藏]")
            .replace(Regex("\\s+"), " ")
            .trim()
            .trim(':', '：', ',', '，')
        // Input that is empty after cleanup, such as a bare URL followed by a colon, gets the
        // generic retry message for its label.
        if (text.isBlank()) return "$label 生成失败，请稍后重试。"
        // Lowercased once so the English keyword checks ignore case, while the exact-match
        // branches compare the original text.
        val lower = text.lowercase()

        // Branch order sets precedence: for "HTTP 429 timeout" the timeout branch fires before the
        // 429 rate-limit branch is reached.
        text = when {
            // Messages already in the app's own wording are kept, capped at 120 or 220 characters,
            // before the broader keyword groups below could replace them.
            lower.contains("积分余额不足") -> text.take(120)
            text.startsWith("当前模型不支持") -> text.take(220)
            text.startsWith("当前模型提示词最多") ||
                text.startsWith("当前模型最多使用") ||
                text.startsWith("素材文件不可用") -> text.take(220)
            lower.contains("submit_blocked") || text.contains("停止接收该模型") ->
                "云端暂时停止接收该模型的生成任务，请稍后重试或更换模型。"
            // Exact known messages return unchanged, so text that is already final is not
            // reclassified by later keyword groups.
            text == "失败代码YE-请联系开发团队处理恢复。" -> "失败代码YE-请联系开发团队处理恢复。"
            text == "当前模型不支持所选参数，请调整分辨率、比例或其他生成设置后重试。" ->
                "当前模型不支持所选参数，请调整分辨率、比例或其他生成设置后重试。"
            text == "内容未通过安全审核，请调整内容或素材后重试。" ->
                "内容未通过安全审核，请调整内容或素材后重试。"
            lower.contains("[金额已隐藏]") -> "云端服务暂时不可用，请稍后重试。"
            // Any message starting with the YE code, in either letter case, is rewritten to its
            // one canonical form.
            lower.startsWith("失败代码ye-") -> "失败代码YE-请联系开发团队处理恢复。"
            // Balance and funds keywords map to the same YE-code message as the prefix case above.
            lower.containsAny(
                "余额不足",
                "余额不够",
                "欠费",
                "insufficient_funds",
                "insufficient funds",
                "insufficient balance",
                "balance insufficient",
                "not enough balance",
                "not enough credits",
                "insufficient credits",
            ) -> "失败代码YE-请联系开发团队处理恢复。"
            lower.containsAny(
                "content policy",
                "content_policy",
                "content moderation",
                "policy violation",
                "moderation",
                "safety policy",
                "safety filter",
                "unsafe content",
                "content violation",
                "rejected by",
                "rejected the",
                "prompt or reference",
                "内容审核",
                "审核拒绝",
                "审核未通过",
                "内容政策",
                "内容违规",
                "敏感内容",
                "违规内容",
            ) -> "内容审核未通过：请修改提示词或更换参考素材后重试。"
            lower.containsAny("already has permanent", "already_permanent") ->
                "该设备已是永久授权，无需重复购买。"
            lower.containsAny(
                "internet error",
                "generation_failed",
                "generation failed",
                "upstream task failed",
                "task failed",
            ) -> "云端生成失败：请稍后重试；多次失败建议更换模型或调整素材。"
            lower.contains("gateway timeout") ->
                "网关等待超时：请稍后重试，或降低分辨率、时长和并发数量。"
            // Status codes are plain substring checks, so "524" also matches when it appears
            // inside a longer number.
            lower.containsAny("524", "timeout", "timed out") ->
                "云端处理超时：请稍后重试，或降低分辨率、时长和并发数量。"
            lower.containsAny("502", "bad gateway", "503", "temporarily unavailable") ->
                "云端服务暂时不可用：请稍后重试，或更换可用模型。"
            lower.containsAny("504", "gateway timeout") ->
                "网关等待超时：请稍后重试，或降低分辨率、时长和并发数量。"
            lower.containsAny("unknown host", "resolve host", "unable to resolve", "network") ->
                "网络连接异常：请检查手机网络后重试。"
            lower.containsAny(
                "401",
                "unauthorized",
                "forbidden",
                "invalid api key",
                "invalid key",
                "authentication failed",
                "missing api key",
                "api key",
                "signature",
            ) ->
                "云端服务认证失败，请稍后重试或更换模型。"
            lower.containsAny("402", "quota exceeded", "额度不足") ->
                "云端服务额度受限，请联系开发团队处理。"
            lower.containsAny("429", "rate limit", "too many requests", "限流", "请求过多") ->
                "请求过于频繁：请稍后重试，或减少并发数量。"
            lower.containsAny(
                "model not found",
                "unknown model",
                "invalid model",
                "unsupported model",
                "model does not exist",
                "模型不存在",
                "模型无效",
                "未开放模型",
                "无权使用该模型",
            ) ->
                "模型不可用：请刷新模型列表，或选择其他可用模型。"
            lower.containsAny(
                "invalid parameter",
                "unsupported parameter",
                "unknown field",
                "validation",
                "must be",
                "expected",
                "parameter",
                "resolution",
                "aspect_ratio",
                "aspect ratio",
                "size",
                "参数",
                "字段",
                "不支持",
                "格式错误",
            ) ->
                "参数不符合当前模型要求：请调整分辨率、比例或素材设置后重试。"
            // The general "not found" check comes after the model group, so "model not found"
            // reaches the model message first.
            lower.contains("404") || lower.contains("not found") ->
                "接口或资源不存在：请刷新模型配置后重试。"
            lower.startsWith("http ") || lower.startsWith("http") ->
                "云端请求失败：请稍后重试，或更换可用模型。"
            else -> {
                // Unmatched text containing at least one CJK Unified Ideograph (U+4E00 to U+9FFF)
                // is shown as-is, capped at 120 characters; purely non-CJK text gets the generic
                // label message.
                if (Regex("[\\u4e00-\\u9fff]").containsMatchIn(text)) {
                    text.take(120)
                } else {
                    "$label 生成失败：请稍后重试，或更换可用模型。"
                }
            }
        }
        return text
    }

    /**
     * True when any needle occurs as a substring; with no needles it returns false.
     */
    private fun String.containsAny(vararg values: String): Boolean = values.any { this.contains(it) }
}
