/*
 * Chooses an ordered list of chat protocol families for an image request and tries them until one
 * gives a usable reply. candidateFamilies builds that list from the configured protocol, the model
 * capability and the provider's protocols. execute then calls the given attempt once per family,
 * in order, and uses shouldTryNext and isImageUnavailableReply to decide whether to move on. It
 * returns success paired with the reply text or the last error.
 */
package com.calsatec.data

import com.calsatec.model.CapabilityProvider
import com.calsatec.model.ModelCapability

object VisionProtocolFallback {
    private val INFERRED_SOURCES = setOf("provider_default", "inferred", "unknown")

    fun candidateFamilies(
        configuredProtocol: String,
        capability: ModelCapability?,
        provider: CapabilityProvider?,
        modelName: String
    ): List<ChatProtocolFamily> {
        val resolved = ChatProtocolAdapter.resolveFamily(
            configuredProtocol = configuredProtocol,
            capability = capability,
            modelName = modelName
        )
        if (provider == null) {
            val configured = ChatProtocolAdapter.resolveFamily(
                configuredProtocol = configuredProtocol,
                capability = null,
                modelName = ""
            )
            val declaredFamily = capability?.protocolFamily?.isNotBlank() == true &&
                capability.source.lowercase() !in INFERRED_SOURCES
            // A declared, non-inferred family is used alone. Otherwise the protocol-only family
            // goes first, and the model-aware one is kept as a backup when the two differ.
            if (declaredFamily) return listOf(resolved)
            return listOf(configured, resolved).distinct()
        }
        val providerFamilies = provider.protocols
            .mapNotNull(::protocolFamily)
            .distinct()
        // If the provider lists no recognised protocol, only the resolved family is tried.
        if (providerFamilies.isEmpty()) return listOf(resolved)

        val hasDeclaredFamily = capability?.protocolFamily?.isNotBlank() == true &&
            capability.source.lowercase() !in INFERRED_SOURCES
        // The resolved family goes to the front only when it is declared and the provider offers
        // it. For example, protocols ["responses", "anthropic_messages"] with a declared
        // ANTHROPIC_MESSAGES family give [ANTHROPIC_MESSAGES, OPENAI_RESPONSES].
        val priority = listOfNotNull(
            resolved.takeIf { hasDeclaredFamily && providerFamilies.contains(it) }
        )
        return (priority + providerFamilies).distinct()
    }

    fun isImageUnavailableReply(content: String): Boolean {
        // Lowercasing makes the English markers case-insensitive, and a marker matches anywhere in
        // the reply.
        val normalized = content.trim().lowercase()
        if (normalized.isBlank()) return false
        val markers = listOf(
            "未提供图片",
            "图片未提供",
            "未上传图片",
            "图片未上传",
            "未收到图片",
            "图片未收到",
            "没有提供图片",
            "没有上传图片",
            "没有收到图片",
            "无法看到图片",
            "无法查看图片",
            "无法访问图片",
            "无法识别图片",
            "无法获取图片",
            "看不到图片",
            "没有图片",
            "请上传图片",
            "image not provided",
            "no image provided",
            "there is no image",
            "no image was provided",
            "image was not provided",
            "image was not uploaded",
            "did not receive an image",
            "cannot see the image",
            "can't see the image",
            "do not see an image",
            "don't see an image",
            "unable to see the image",
            "unable to access the image",
            "please upload an image"
        )
        return markers.any { normalized.contains(it) }
    }

    /**
     * Only these status codes allow the next family; any other failure ends the loop.
     */
    fun shouldTryNext(httpCode: Int): Boolean = httpCode in setOf(400, 404, 422)

    fun execute(
        families: List<ChatProtocolFamily>,
        attempt: (ChatProtocolFamily) -> VisionProtocolAttempt
    ): Pair<Boolean, String> {
        var lastError = "图片反推失败"
        families.forEachIndexed { index, family ->
            val result = attempt(family)
            val outOfOptions = index == families.lastIndex
            when {
                result.httpCode in 200..299 -> {
                    val content = result.content.trim()
                    if (content.isBlank()) {
                        lastError = result.failureMessage.ifBlank { "未解析到反推结果" }
                        if (outOfOptions) return false to lastError
                    } else if (isImageUnavailableReply(content)) {
                        lastError = "模型未识别到已上传图片，已尝试兼容协议，请确认当前模型支持图片输入"
                        if (outOfOptions) return false to lastError
                    } else {
                        return true to content
                    }
                }

                else -> {
                    lastError = result.failureMessage.ifBlank { "HTTP ${result.httpCode}" }
                    // For example, with families [A, B], A returning 404 moves on to B; B
                    // returning 500 is last, so the result is false with B's message or "HTTP
                    // 500".
                    if (outOfOptions || !shouldTryNext(result.httpCode)) {
                        return false to lastError
                    }
                }
            }
        }
        // This is reached only when families is empty.
        return false to lastError
    }

    private fun protocolFamily(protocol: String): ChatProtocolFamily? {
        val value = protocol.trim().lowercase()
        return when {
            // The first match wins, so a value containing both "openai_chat" and "messages" maps
            // to OPENAI_CHAT; unrecognised values give null and are dropped.
            value.contains("openai_chat") || value == "chat" -> ChatProtocolFamily.OPENAI_CHAT
            value.contains("openai_response") || value == "responses" -> ChatProtocolFamily.OPENAI_RESPONSES
            value.contains("anthropic") || value.contains("messages") -> ChatProtocolFamily.ANTHROPIC_MESSAGES
            value.contains("gemini") || value.contains("generatecontent") -> ChatProtocolFamily.GEMINI_CONTENT
            else -> null
        }
    }
}
