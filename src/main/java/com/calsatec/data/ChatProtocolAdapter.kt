/*
 * Converts a canonical OpenAI chat-completions style request (model, messages, tools, stream) into
 * one of four provider wire formats, and converts provider replies back into a single
 * assistant-message JSON. compile resolves the protocol family, builds the body with a per-family
 * builder, then picks the endpoint and headers. Capability details are applied only when a forced
 * family agrees with the model's own family. normalizeResponse first inspects the raw reply's
 * shape to choose a parser, extracts text and tool calls, and then appends http(s) attachment
 * links found anywhere in the reply. The object keeps no mutable state, and the private Gson
 * extensions return empty values for missing or mistyped fields.
 */
package com.calsatec.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calsatec.model.CapabilityProvider
import com.calsatec.model.ModelCapability
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * 将应用内部的规范 JSON 对话请求和供应商原始 JSON 响应，转换为对应的供应商协议格式。
 *
 * 该类维护一条直接路径，用于 OpenAI Chat Completions、OpenAI Responses、
 * Anthropic Messages 和 Gemini Content 四个协议家族，不会在供应商线格式之间进行过渡转换。
 */
object ChatProtocolAdapter {

    /**
     * 优先使用能力声明的协议家族，缺失时退回配置的协议，再以模型名和默认值作为最后退路。
     */
    fun resolveFamily(
        configuredProtocol: String,
        capability: ModelCapability? = null,
        modelName: String = ""
    ): ChatProtocolFamily {
        // The capability's declared family wins when it is non-blank; otherwise the configured
        // protocol is used, lowercased so the checks below are case-insensitive. For example, with
        // no capability and a configured protocol of "Anthropic", the identity is "anthropic" and
        // the result is ANTHROPIC_MESSAGES.
        val declaredIdentity = capability?.protocolFamily.orEmpty().ifBlank { configuredProtocol }.lowercase()
        val name = modelName.lowercase()
        return when {
            // The checks are substring matches evaluated in order. An identity containing both
            // "response" and "gemini" therefore resolves to OPENAI_RESPONSES.
            declaredIdentity.contains("response") -> ChatProtocolFamily.OPENAI_RESPONSES
            declaredIdentity.contains("anthropic") || declaredIdentity.contains("claude") -> {
                ChatProtocolFamily.ANTHROPIC_MESSAGES
            }
            declaredIdentity.contains("gemini") || declaredIdentity.contains("generatecontent") -> {
                ChatProtocolFamily.GEMINI_CONTENT
            }
            // Model-name guessing applies only when the configured protocol is literally "chat".
            // For example, configured "chat" with model "claude-3" gives ANTHROPIC_MESSAGES, while
            // any other unrecognised protocol falls through to OPENAI_CHAT whatever the model name
            // is.
            configuredProtocol.equals("chat", ignoreCase = true) && (name.contains("claude") || name.contains("anthropic")) -> {
                ChatProtocolFamily.ANTHROPIC_MESSAGES
            }
            configuredProtocol.equals("chat", ignoreCase = true) && name.contains("gemini") -> {
                ChatProtocolFamily.GEMINI_CONTENT
            }
            else -> ChatProtocolFamily.OPENAI_CHAT
        }
    }

    /**
     * 接收 OpenAI Chat Completions 格式的规范请求，并将其转换为目标供应商线格式。
     */
    fun compile(
        baseUrl: String,
        apiKey: String,
        configuredProtocol: String,
        capability: ModelCapability?,
        provider: CapabilityProvider?,
        canonicalBodyJson: String,
        reasoningLevel: String,
        preferredEndpoint: String = "",
        forcedFamily: ChatProtocolFamily? = null
    ): CompiledChatRequest {
        // Gson throws if the canonical body is not a JSON object, so callers must pass a
        // well-formed request.
        val canonical = JsonParser.parseString(canonicalBodyJson).asJsonObject
        val model = canonical.stringField("model")
        val modelFamily = resolveFamily(configuredProtocol, capability, model)
        // forcedFamily overrides the resolved family. The capability is kept only when the forced
        // family equals the family the model would resolve to on its own, so paths, labels and
        // token limits meant for one protocol never reach another.
        val family = forcedFamily ?: modelFamily
        val selectedCapability = capability?.takeIf { forcedFamily == null || modelFamily == forcedFamily }
        val messages = canonical.arrayField("messages")
        // getAsJsonArray returns null when "tools" is absent, and transformTools treats that null
        // as no tools.
        val tools = canonical.getAsJsonArray("tools")
        // effort is null for an unrecognised reasoning level, and every builder then leaves
        // reasoning settings out.
        val effort = reasoningValue(reasoningLevel, selectedCapability)

        val body = when (family) {
            // The chat family forwards the canonical body unchanged apart from reasoning_effort.
            // The deep copy leaves canonical untouched for the stream check further down.
            ChatProtocolFamily.OPENAI_CHAT -> canonical.deepCopy().also { row ->
                if (effort == null) {
                    row.remove("reasoning_effort")
                } else {
                    row.addProperty("reasoning_effort", effort)
                }
            }

            // The Responses body carries only model, input, reasoning and tools. Any other
            // canonical fields are not copied across.
            ChatProtocolFamily.OPENAI_RESPONSES -> JsonObject().also { row ->
                row.addProperty("model", model)
                row.add("input", responsesInput(messages))
                if (effort != null) {
                    row.add("reasoning", JsonObject().also { it.addProperty("effort", effort) })
                }
                transformTools(tools, ChatProtocolFamily.OPENAI_RESPONSES)?.let { row.add("tools", it) }
            }

            ChatProtocolFamily.ANTHROPIC_MESSAGES -> anthropicBody(
                model,
                messages,
                tools,
                effort,
                selectedCapability
            )

            ChatProtocolFamily.GEMINI_CONTENT -> geminiBody(
                messages,
                tools,
                effort,
                selectedCapability
            )
        }

        // The stream flag is copied only when it is a JSON boolean true. Gemini bodies never
        // receive it; endpointMatchesFamily accepts a :streamGenerateContent path for that family.
        canonical.get("stream")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.let { stream ->
            if (stream.asBoolean && family != ChatProtocolFamily.GEMINI_CONTENT) body.addProperty("stream", true)
        }
        // A preferred endpoint is used only when it parses as an HTTP URL and its path does not
        // signal another family. For example, a .../chat/completions endpoint compiled for
        // ANTHROPIC_MESSAGES is discarded in favour of resolveEndpoint.
        val endpoint = preferredEndpoint.toHttpUrlOrNull()?.toString()?.takeIf {
            endpointMatchesFamily(it, family)
        } ?: resolveEndpoint(baseUrl, model, family, selectedCapability)
        val headers = resolveHeaders(apiKey, family, provider)
        return CompiledChatRequest(
            family = family,
            endpoint = endpoint,
            headers = headers,
            bodyJson = body.toString()
        )
    }

    /**
     * 将供应商原始响应转换为内部助手消息 JSON，同时保留供应商报告的文本以及远程附件引用。
     */
    fun normalizeResponse(rawJson: String, family: ChatProtocolFamily): String {
        // As in compile, Gson throws if the reply is not a JSON object.
        val raw = JsonParser.parseString(rawJson).asJsonObject
        // The reply's own shape overrides the caller's family. An "output" key or object
        // "response" means Responses, "candidates" means Gemini, and type "message" with content
        // but no choices means Anthropic. For example, a reply with "candidates" is parsed as
        // Gemini even when the caller passed OPENAI_CHAT.
        val resolvedFamily = when {
            raw.stringField("object").equals("response", ignoreCase = true) || raw.has("output") -> {
                ChatProtocolFamily.OPENAI_RESPONSES
            }
            raw.has("candidates") -> ChatProtocolFamily.GEMINI_CONTENT
            raw.stringField("type").equals("message", ignoreCase = true) &&
                (raw.has("content") && !raw.has("choices")) -> ChatProtocolFamily.ANTHROPIC_MESSAGES
            else -> family
        }
        val message = when (resolvedFamily) {
            ChatProtocolFamily.OPENAI_CHAT -> {
                // Only the first choice's message is taken. A reply with no choices yields an
                // empty object, which may then hold only attachments.
                raw.arrayField("choices").firstObject()?.objectField("message")
                    ?.deepCopy() ?: JsonObject()
            }

            ChatProtocolFamily.OPENAI_RESPONSES -> normalizeResponses(raw)
            // Anthropic content blocks are copied as-is, so they keep Anthropic block shapes, and
            // no tool_calls key is produced for this family.
            ChatProtocolFamily.ANTHROPIC_MESSAGES -> JsonObject().also {
                it.add("content", raw.get("content")?.deepCopy() ?: JsonArray())
            }

            ChatProtocolFamily.GEMINI_CONTENT -> normalizeGemini(raw)
        }
        // Attachments are gathered from the whole raw reply, not only from the extracted message.
        val attachments = collectResponseAttachments(raw)
        if (attachments.size() > 0) message.add("attachments", attachments)
        return message.toString()
    }

    /**
     * Each canonical message becomes one Responses input item. A blank role defaults to "user",
     * and every other role passes through unchanged.
     */
    private fun responsesInput(messages: JsonArray): JsonArray {
        val input = JsonArray()
        messages.objects().forEach { message ->
            val row = JsonObject()
            row.addProperty(
                "role",
                message.stringField("role").ifBlank { "user" }
            )
            val content = message.get("content")
            // String or null content is copied as-is, and missing content becomes an empty JSON
            // string. Any other content must be an array of objects, because asJsonArray and
            // objects() throw on other shapes.
            if (content == null || content.isJsonNull || content.isJsonPrimitive) {
                row.add("content", content?.deepCopy() ?: JsonParser.parseString("\"\""))
            } else {
                val parts = JsonArray()
                // Part types other than text, image_url, video_url and file are silently dropped.
                content.asJsonArray.objects().forEach { part ->
                    when (part.stringField("type")) {
                        "text" -> parts.add(JsonObject().apply {
                            addProperty("type", "input_text")
                            addProperty("text", part.stringField("text"))
                        })

                        "image_url" -> part.objectField("image_url")?.stringField("url")
                            ?.takeIf { it.isNotBlank() }?.let { url ->
                                parts.add(JsonObject().apply {
                                    addProperty("type", "input_image")
                                    addProperty("image_url", url)
                                })
                            }

                        "video_url" -> part.objectField("video_url")?.stringField("url")
                            ?.takeIf { it.isNotBlank() }?.let { url ->
                                parts.add(JsonObject().apply {
                                    addProperty("type", "input_file")
                                    addProperty(
                                        "filename",
                                        part.objectField("video_url")?.stringField("filename")
                                            .orEmpty().ifBlank { "video.mp4" }
                                    )
                                    addProperty("file_data", url)
                                })
                            }

                        "file" -> part.objectField("file")?.let { file ->
                            parts.add(
                                JsonObject().apply {
                                    addProperty("type", "input_file")
                                    file.stringField("filename").takeIf { it.isNotBlank() }
                                        ?.let { addProperty("filename", it) }
                                    file.stringField("file_data").takeIf { it.isNotBlank() }
                                        ?.let { addProperty("file_data", it) }
                                    file.stringField("file_id").takeIf { it.isNotBlank() }
                                        ?.let { addProperty("file_id", it) }
                                }
                            )
                        }
                    }
                }
                row.add("content", parts)
            }
            input.add(row)
        }
        return input
    }

    /**
     * Builds an Anthropic Messages body. System messages are pulled out of the sequence and joined
     * into the top-level "system" string, separated by blank lines.
     */
    private fun anthropicBody(
        model: String,
        messages: JsonArray,
        tools: JsonArray?,
        effort: String?,
        capability: ModelCapability?
    ): JsonObject {
        val root = JsonObject()
        root.addProperty("model", model)
        val systemParts = mutableListOf<String>()
        val anthropicMessages = JsonArray()
        messages.objects().forEach { message ->
            val role = message.stringField("role")
            if (role == "system") {
                // System text is flattened through textFromContent, and blank system messages
                // contribute nothing.
                message.get("content")?.let { textFromContent(it).takeIf(String::isNotBlank)?.let(systemParts::add) }
                return@forEach
            }
            anthropicMessages.add(JsonObject().apply {
                // Every role except "assistant", including "tool", is sent as "user".
                addProperty(
                    "role",
                    if (role == "assistant") "assistant" else "user"
                )
                add("content", anthropicContent(message.get("content")))
            })
        }
        if (!systemParts.isNullOrEmpty()) root.addProperty("system", systemParts.joinToString("\n\n"))
        root.add("messages", anthropicMessages)
        // max_tokens comes from the capability's max_output_tokens default only when it parses as
        // a positive integer. For example, "0", "abc" or a missing capability all give
        // DEFAULT_EMPTY_MAX_TOKENS (4096).
        root.addProperty(
            "max_tokens",
            capability?.parameters?.get("max_output_tokens")
                ?.defaultValue
                ?.toIntOrNull()
                ?.takeIf { it > 0 }
                ?: DEFAULT_EMPTY_MAX_TOKENS
        )
        transformTools(tools, ChatProtocolFamily.ANTHROPIC_MESSAGES)?.let { root.add(
            "tools",
            it
        ) }
        // Thinking is enabled only when an effort exists and the capability lists a "thinking"
        // feature, compared case-insensitively. Without a capability it is never added.
        if (effort != null && capability?.features.orEmpty().any { it.equals(
                "thinking",
                true
            ) }) {
            root.add("thinking", JsonObject().apply {
                addProperty("type", "enabled")
                addProperty("budget_tokens", reasoningBudget(effort))
            })
        }
        return root
    }

    /**
     * Builds a Gemini body. It has no model field because the model is placed in the URL path by
     * resolveEndpoint's default "models/$model:generateContent".
     */
    private fun geminiBody(
        messages: JsonArray,
        tools: JsonArray?,
        effort: String?,
        capability: ModelCapability?
    ): JsonObject {
        val root = JsonObject()
        val contents = JsonArray()
        val systemParts = mutableListOf<String>()
        messages.objects().forEach { message ->
            val role = message.stringField("role")
            if (role == "system") {
                message.get("content")?.let { textFromContent(it).takeIf(String::isNotBlank)?.let(systemParts::add) }
                return@forEach
            }
            contents.add(JsonObject().apply {
                // Gemini names the assistant role "model". All other roles, including system-less
                // tool messages, become "user".
                addProperty("role", if (role == "assistant") "model" else "user")
                add("parts", geminiParts(message.get("content")))
            })
        }
        root.add("contents", contents)
        if (!systemParts.isNullOrEmpty()) {
            root.add("systemInstruction", JsonObject().apply {
                add("parts", JsonArray().also { parts ->
                    parts.add(JsonObject().apply {
                        addProperty(
                            "text",
                            systemParts.joinToString("\n\n")
                        )
                    })
                })
            })
        }
        transformTools(tools, ChatProtocolFamily.GEMINI_CONTENT)?.let { root.add(
            "tools",
            it
        ) }
        // thinkingConfig, and with it generationConfig, is added only when the capability's
        // request field map has a "reasoning" key. Otherwise generationConfig is omitted entirely.
        if (effort != null && capability?.request?.fieldMap?.containsKey("reasoning") == true) {
            root.add("generationConfig", JsonObject().apply {
                add("thinkingConfig", JsonObject().apply {
                    addProperty(
                        "thinkingBudget",
                        reasoningBudget(effort)
                    )
                })
            })
        }
        return root
    }

    /**
     * Null content becomes an empty block array and string content stays a plain string. In
     * arrays, only text parts and base64 data-URL images survive; remote image URLs, video and
     * file parts are dropped.
     */
    private fun anthropicContent(content: JsonElement?): JsonElement {
        if (content == null || content.isJsonNull) return JsonArray()
        if (content.isJsonPrimitive) return content.deepCopy()
        val result = JsonArray()
        content.asJsonArray.objects().forEach { part ->
            when (part.stringField("type")) {
                "text" -> result.add(JsonObject().apply {
                    addProperty("type", "text")
                    addProperty("text", part.stringField("text"))
                })

                "image_url" -> {
                    val url = part.objectField("image_url")?.stringField("url").orEmpty()
                    dataUrl(url)?.let { inline ->
                        result.add(JsonObject().apply {
                            addProperty("type", "image")
                            add("source", JsonObject().apply {
                                addProperty("type", "base64")
                                addProperty("media_type", inline.first)
                                addProperty("data", inline.second)
                            })
                        })
                    }
                }
            }
        }
        return result
    }

    /**
     * String content becomes one text part. Media and file parts are kept only as inline_data
     * decoded from base64 data URLs, so http(s) URLs produce no part.
     */
    private fun geminiParts(content: JsonElement?): JsonArray {
        val result = JsonArray()
        if (content == null || content.isJsonNull) return result
        if (content.isJsonPrimitive) {
            result.add(JsonObject().apply { addProperty("text", content.asString) })
            return result
        }
        content.asJsonArray.objects().forEach { part ->
            when (part.stringField("type")) {
                "text" -> result.add(JsonObject().apply {
                    addProperty("text", part.stringField("text"))
                })

                "image_url", "video_url" -> {
                    // The nested object name matches the part type, so a video_url part reads its
                    // URL from "video_url" rather than "image_url".
                    val mediaKey =
                        if (part.stringField("type") == "video_url") "video_url" else "image_url"
                    val url = part.objectField(mediaKey)?.stringField("url").orEmpty()
                    dataUrl(url)?.let { inline ->
                        result.add(JsonObject().apply {
                            add("inline_data", JsonObject().apply {
                                addProperty("mime_type", inline.first)
                                addProperty("data", inline.second)
                            })
                        })
                    }
                }

                "file" -> part.objectField("file")?.let { file ->
                    val url = file.stringField("file_data")
                    dataUrl(url)?.let { inline ->
                        result.add(JsonObject().apply {
                            add("inline_data", JsonObject().apply {
                                addProperty("mime_type", inline.first)
                                addProperty("data", inline.second)
                            })
                        })
                    }
                }
            }
        }
        return result
    }

    /**
     * Returns null when no tool has a "function" object, so callers omit the "tools" key. In the
     * translated families, tools without a function object are dropped.
     */
    private fun transformTools(tools: JsonArray?, family: ChatProtocolFamily): JsonArray? {
        if (tools == null || tools.size() == 0) return null
        val functions = tools.objects().mapNotNull { it.objectField("function") }
        if (functions.isEmpty()) return null
        return when (family) {
            ChatProtocolFamily.OPENAI_CHAT -> tools.deepCopy()
            // Responses tools put the function's name, description and parameters directly on the
            // tool object. Missing parameters become an empty schema.
            ChatProtocolFamily.OPENAI_RESPONSES -> JsonArray().also { result ->
                functions.forEach { function ->
                    result.add(JsonObject().apply {
                        addProperty("type", "function")
                        addProperty("name", function.stringField("name"))
                        addProperty("description", function.stringField("description"))
                        add(
                            "parameters",
                            function.get("parameters")?.deepCopy() ?: JsonObject()
                        )
                    })
                }
            }

            // Anthropic uses the same function fields, but the schema goes under "input_schema".
            ChatProtocolFamily.ANTHROPIC_MESSAGES -> JsonArray().also { result ->
                functions.forEach { function ->
                    result.add(JsonObject().apply {
                        addProperty("name", function.stringField("name"))
                        addProperty("description", function.stringField("description"))
                        add(
                            "input_schema",
                            function.get("parameters")?.deepCopy() ?: JsonObject()
                        )
                    })
                }
            }

            // Gemini receives one tool object whose functionDeclarations list holds every
            // function.
            ChatProtocolFamily.GEMINI_CONTENT -> JsonArray().also { result ->
                result.add(JsonObject().apply {
                    add("functionDeclarations", JsonArray().also { declarations ->
                        functions.forEach { function ->
                            declarations.add(JsonObject().apply {
                                addProperty("name", function.stringField("name"))
                                addProperty("description", function.stringField("description"))
                                add(
                                    "parameters",
                                    function.get("parameters")?.deepCopy() ?: JsonObject()
                                )
                            })
                        }
                    })
                })
            }
        }
    }

    /**
     * Text is gathered from top-level text items and from the parts of message items, trimmed and
     * de-duplicated in first-seen order. function_call items become OpenAI-style tool calls.
     */
    private fun normalizeResponses(root: JsonObject): JsonObject {
        val content = JsonArray()
        val toolCalls = JsonArray()
        val textOrder = mutableListOf<String>()
        val seenText = linkedSetOf<String>()
        var foundOutputText = false
        // The top-level output_text is only a fallback, added when no text was found in "output".
        // For example, output containing a message "Hi" plus output_text "Hi" yields one "Hi"
        // part.
        val topLevelText = root.stringField("output_text").trim()
        root.arrayField("output").objects().forEach { item ->
            when (item.stringField("type")) {
                "output_text", "text" -> {
                    val text = item.stringField("text").ifBlank { item.stringField("output_text") }
                    if (text.isNotBlank()) {
                        collectText(seenText, textOrder, text)
                        foundOutputText = true
                    }
                }

                "message" -> item.arrayField("content").objects().forEach { part ->
                    val text = part.stringField("text").ifBlank { part.stringField("output_text") }
                    if (text.isNotBlank()) {
                        collectText(seenText, textOrder, text)
                        foundOutputText = true
                    }
                }

                "function_call" -> toolCalls.add(
                    openAiToolCall(
                        item.stringField("name"),
                        item.stringField("arguments")
                    )
                )
            }
        }
        if (!foundOutputText) collectText(seenText, textOrder, topLevelText)
        textOrder.forEach { text ->
            content.add(JsonObject().apply {
                addProperty("type", "text")
                addProperty("text", text)
            })
        }
        val result = JsonObject()
        result.add("content", content)
        if (toolCalls.size() > 0) result.add("tool_calls", toolCalls)
        return result
    }

    /**
     * A value is appended only when it is non-blank after trimming and not yet in seen. The set
     * and list must therefore be passed together for one response.
     */
    private fun collectText(seen: MutableSet<String>, ordered: MutableList<String>, value: String) {
        val normalized = value.trim()
        if (normalized.isNotBlank() && seen.add(normalized)) ordered += normalized
    }

    /**
     * Records every http(s) string found under a key named "url" or ending in "_url", anywhere in
     * the tree. Entries are keyed by URL, so a repeated URL keeps its first position but takes the
     * metadata of its last occurrence.
     */
    private fun collectResponseAttachments(root: JsonObject): JsonArray {
        val attachments = linkedMapOf<String, JsonObject>()

        fun addAttachment(
            rawUrl: String,
            path: String,
            sourceObject: JsonObject?
        ) {
            // Data URLs and other non-HTTP values are ignored here.
            if (!rawUrl.startsWith("http://", ignoreCase = true) &&
                !rawUrl.startsWith("https://", ignoreCase = true)
            ) return
            // The media type is guessed from one lowercase hint string. It joins the key path, the
            // owning object's type, mime_type, mimeType, filename and name fields, and the URL
            // without its query.
            val mime = listOf(
                path,
                sourceObject.stringOrEmpty("type"),
                sourceObject.stringOrEmpty("mime_type"),
                sourceObject.stringOrEmpty("mimeType"),
                sourceObject.stringOrEmpty("filename"),
                sourceObject.stringOrEmpty("name"),
                rawUrl.substringBefore('?')
            ).joinToString(" ").lowercase().let { text ->
                when {
                    listOf("", "", "", "", "").any {
                        text.contains(
                            it
                        )
                    } -> {
                        "video/mp4"
                    }

                    listOf(
                        "",
                        "",
                        "",
                        "",
                        ""
                    ).any { text.contains(it) } -> "audio/mpeg"

                    listOf(
                        "image",
                        ".png",
                        ".jpg",
                        ".jpeg",
                        "",
                        ".gif"
                    ).any { text.contains(it) } -> "image/jpeg"

                    text.contains("pdf") -> "application/pdf"
                    else -> sourceObject.stringOrEmpty("mime_type").ifBlank { "application/octet-stream" }
                }
            }
            // The name falls back in turn to filename, then name, then the last URL path segment,
            // then "model-output". For example, a URL ending in "/files/cat.png?sig=1" gives
            // "cat.png".
            val name = sourceObject.stringOrEmpty("filename").ifBlank {
                sourceObject.stringOrEmpty("name")
            }.ifBlank {
                rawUrl.substringBefore('?').substringAfterLast('/').ifBlank { "model-output" }
            }
            // The attachment type is taken from the guessed MIME prefix. Anything that is not
            // video, audio or image becomes "file_url".
            attachments[rawUrl] = JsonObject().apply {
                addProperty(
                    "type",
                    when {
                        mime.startsWith(
                            "video/"
                        ) -> "video_url"

                        mime.startsWith("audio/") -> "audio_url"
                        mime.startsWith("image/") -> "image_url"
                        else -> "file_url"
                    }
                )
                addProperty("url", rawUrl)
                addProperty("filename", name)
                addProperty("mime_type", mime)
            }
        }

        // Arrays do not extend the path, while object keys are appended with a space. A nested
        // {"image_url":{"url":...}} is therefore found at the inner "url" key with a path
        // containing "image_url", which feeds the MIME guess.
        fun visit(value: JsonElement, path: String) {
            when {
                value.isJsonArray -> value.asJsonArray.forEach { visit(it, path) }

                value.isJsonObject -> {
                    value.asJsonObject.entrySet().forEach { (key, child) ->
                        val lower = key.lowercase()
                        if ((lower == "url" || lower.endsWith("_url") || lower == "download_url" || lower == "file_url") &&
                            child.isJsonPrimitive && child.asJsonPrimitive.isString
                        ) {
                            addAttachment(child.asString, "$path $key", value.asJsonObject)
                        } else {
                            visit(child, "$path $key")
                        }
                    }
                }
            }
        }

        visit(root, "")
        return JsonArray().also { result ->
            attachments.values.forEach { result.add(it) }
        }
    }

    /**
     * Only the first candidate is read. Blank text parts are skipped, and functionCall args are
     * re-serialised as a JSON string, defaulting to "{}".
     */
    private fun normalizeGemini(root: JsonObject): JsonObject {
        val content = JsonArray()
        val toolCalls = JsonArray()
        val parts = root.arrayField("candidates").firstObject()?.objectField("content")
            ?.arrayField("parts") ?: JsonArray()
        parts.objects().forEach { part ->
            part.stringField("text").takeIf { it.isNotBlank() }?.let { text ->
                content.add(JsonObject().apply {
                    addProperty("type", "text")
                    addProperty("text", text)
                })
            }
            part.objectField("functionCall")?.let { call ->
                toolCalls.add(
                    openAiToolCall(
                        call.stringField("name"),
                        call.get("args")?.toString().orEmpty().ifBlank { "{}" })
                )
            }
        }
        return JsonObject().also { result ->
            result.add("content", content)
            if (toolCalls.size() > 0) result.add("tool_calls", toolCalls)
        }
    }

    /**
     * Builds a chat-completions style tool call. Blank arguments become "{}", so consumers always
     * receive parseable JSON.
     */
    private fun openAiToolCall(name: String, arguments: String): JsonObject = JsonObject().apply {
        addProperty("type", "function")
        add("function", JsonObject().apply {
            addProperty("name", name)
            addProperty("arguments", arguments.ifBlank { "{}" })
        })
    }

    /**
     * The path is chosen in order from the capability's request path, then its endpoint
     * submitPath, then the family default.
     */
    private fun resolveEndpoint(
        baseUrl: String,
        model: String,
        family: ChatProtocolFamily,
        capability: ModelCapability?
    ): String {
        val path = capability?.request?.path.orEmpty().ifBlank {
            capability?.endpoint?.submitPath.orEmpty()
        }.ifBlank {
            when (family) {
                ChatProtocolFamily.OPENAI_CHAT -> "chat/completions"
                ChatProtocolFamily.OPENAI_RESPONSES -> "responses"
                ChatProtocolFamily.ANTHROPIC_MESSAGES -> "messages"
                ChatProtocolFamily.GEMINI_CONTENT -> "models/$model:generateContent"
            }
        }
        // A path that is already an absolute HTTP URL is returned as-is and ignores baseUrl.
        path.toHttpUrlOrNull()?.let { return it.toString() }
        // The trailing slash makes relative resolution append to the base path instead of
        // replacing its last segment. For example, a base ending in "/v1" plus "chat/completions"
        // resolves to ".../v1/chat/completions".
        val normalized = baseUrl.trim().trimEnd(*charArrayOf()) + "/"
        // If the base does not parse as a URL, the result is plain string concatenation.
        val base = normalized.toHttpUrlOrNull() ?: return normalized + path.trimStart(*charArrayOf())
        // A path with a leading slash resolves against the host root and replaces the base path.
        // For example, base ".../v1/" with "/v2/x" yields "<host>/v2/x".
        return if (path.startsWith('/')) {
            base.resolve(path)?.toString() ?: normalized + path.trimStart(*charArrayOf())
        } else {
            base.resolve(path)?.toString() ?: (normalized + path)
        }
    }

    private fun endpointMatchesFamily(
        endpoint: String,
        family: ChatProtocolFamily
    ): Boolean {
        // The path is lowercased so that ":generateContent" matches the lowercase checks below. An
        // unparseable endpoint yields an empty path, which falls to the final branch.
        val path = endpoint.toHttpUrlOrNull()?.encodedPath.orEmpty().trimEnd(*charArrayOf()).lowercase()
        return when {
            path.endsWith("/chat/completions") -> family == ChatProtocolFamily.OPENAI_CHAT
            path.endsWith("/responses") -> family == ChatProtocolFamily.OPENAI_RESPONSES
            path.endsWith("/messages") -> family == ChatProtocolFamily.ANTHROPIC_MESSAGES
            path.contains(":generatecontent") ||
                path.contains(":streamgeneratecontent") -> family == ChatProtocolFamily.GEMINI_CONTENT

            // 无法从路径识别协议时，沿用调用方指定的端点
            else -> true
        }
    }

    /**
     * A provider auth header, when configured, replaces the family defaults completely.
     */
    private fun resolveHeaders(
        apiKey: String,
        family: ChatProtocolFamily,
        provider: CapabilityProvider?
    ): Map<String, String> {
        val headers = linkedMapOf("Content-Type" to "application/json; charset=utf-8")
        if (provider != null && provider.auth.header.isNotBlank()) {
            // The value is the scheme and the key joined by a space, skipping blanks. For example,
            // "Bearer" plus "k" gives "Bearer k", and a blank scheme gives just "k".
            headers[provider.auth.header] =
                listOf(provider.auth.scheme, apiKey).filter { it.isNotBlank() }
                    .joinToString(" ")
            // Extra headers are merged last, so they can overwrite Content-Type or the auth
            // header.
            headers += provider.auth.extraHeaders
            return headers
        }
        when (family) {
            ChatProtocolFamily.ANTHROPIC_MESSAGES -> {
                headers["x-api-key"] = apiKey
                headers["anthropic-version"] = ""
            }

            ChatProtocolFamily.GEMINI_CONTENT -> headers["x-goog-api-key"] = apiKey
            else -> headers["Authorization"] = "Bearer $apiKey"
        }
        return headers
    }

    /**
     * Unrecognised levels return null, which disables reasoning. Lowercasing applies only to this
     * match; the capability lookups below use the level exactly as passed.
     */
    private fun reasoningValue(level: String, capability: ModelCapability?): String? {
        val canonicalFallback = when (level.lowercase()) {
            "very_high" -> ""
            "high" -> "high"
            "medium" -> "medium"
            "light" -> ""
            else -> return null
        }
        // A capability parameter label takes precedence, then the request value map, then the
        // built-in fallback. For example, "medium" with no capability yields "medium".
        return capability?.parameters?.get("reasoning")?.labels?.get(level)
            ?: capability?.request?.valueMap?.get("reasoning")?.get(level)
            ?: canonicalFallback
    }

    /**
     * Maps an effort string to a token budget, such as "high" to 8192 and "medium" to 4096. A
     * capability-supplied label that matches no branch gets 4096.
     */
    private fun reasoningBudget(effort: String): Int = when (effort.lowercase()) {
        "" -> 16_384
        "high" -> 8_192
        "medium" -> 4_096
        "" -> 1_024
        else -> 4_096
    }

    /**
     * Splits a base64 data URL into its MIME type and payload. For example,
     * "data:image/png;base64,<payload>" gives ("image/png", "<payload>"). Non-data or non-base64
     * values return null.
     */
    private fun dataUrl(value: String): Pair<String, String>? {
        if (!value.startsWith("data:", ignoreCase = true) || !value.contains(',')) return null
        val metadata = value.substringAfter("data:").substringBefore(',')
        if (!metadata.contains("base64", ignoreCase = true)) return null
        // Metadata with no type before the first ';', such as "data:;base64,...", falls back to
        // application/octet-stream.
        val mime = metadata.substringBefore(';').ifBlank { "application/octet-stream" }
        return mime to value.substringAfter(',')
    }

    /**
     * String content is returned as-is, and arrays join the non-blank "text" fields of their
     * object items with newlines. Objects and other shapes yield an empty string.
     */
    private fun textFromContent(content: JsonElement): String = when {
        content.isJsonPrimitive -> content.asString
        content.isJsonArray -> content.asJsonArray.mapNotNull { item ->
            if (item.isJsonObject) item.asJsonObject.stringField("text").takeIf { it.isNotBlank() } else null
        }.joinToString("\n")

        else -> ""
    }

    /**
     * Non-primitive or missing fields read as "", and numbers and booleans come back as their text
     * form.
     */
    private fun JsonObject.stringField(name: String): String = get(name)
        ?.takeIf { it.isJsonPrimitive }
        ?.asString
        .orEmpty()

    private fun JsonObject?.stringOrEmpty(name: String): String = this?.stringField(name).orEmpty()

    private fun JsonObject.arrayField(name: String): JsonArray = get(name)
        ?.takeIf { it.isJsonArray }
        ?.asJsonArray
        ?: JsonArray()

    private fun JsonObject.objectField(name: String): JsonObject? = get(name)
        ?.takeIf { it.isJsonObject }
        ?.asJsonObject

    /**
     * Expects every element to be an object, because Gson's asJsonObject throws on any other
     * element.
     */
    private fun JsonArray.objects(): List<JsonObject> = map { it.asJsonObject }

    private fun JsonArray.firstObject(): JsonObject? = firstOrNull()
        ?.takeIf { it.isJsonObject }
        ?.asJsonObject

    /**
     * Used for Anthropic max_tokens whenever the capability gives no positive limit.
     */
    private const val DEFAULT_EMPTY_MAX_TOKENS = 4096
}
