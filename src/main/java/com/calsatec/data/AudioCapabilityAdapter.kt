/*
 * Turns a model's audio capability entry into ready-to-send text-to-speech HTTP requests, and
 * reads the JSON that comes back. compile looks up the capability and provider through
 * ModelCapabilityResolver and builds an ordered list of candidate endpoints. Each endpoint gets
 * the same auth headers and a body shaped by the capability's field map, or a fixed layout when no
 * capability applies. inspectResponse reads a reply first through the capability's declared JSON
 * paths, then by searching the tree for well-known keys. For asynchronous jobs, pollEndpoints and
 * the status-list helpers say where to poll and how to judge the outcome; every path goes through
 * pathSegments, jsonPath and putJsonPath.
 */
package com.calsatec.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.calsatec.model.AudioApiConfig
import com.calsatec.model.AudioVoicePreset
import com.calsatec.model.CapabilityManifest
import com.calsatec.model.CapabilityProvider
import com.calsatec.model.ModelCapability
import com.calsatec.model.ModelCapabilityResolver
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object AudioCapabilityAdapter {
    /**
     * Produces one attempt per candidate endpoint, in the order they should be tried, so the
     * caller can fall through to the next attempt when one fails.
     */
    fun compile(
        manifest: CapabilityManifest,
        config: AudioApiConfig,
        text: String,
        voice: String,
        options: AudioSpeechOptions = AudioSpeechOptions(),
        preferredEndpoints: List<String> = emptyList()
    ): CompiledAudioPlan {
        val capability = ModelCapabilityResolver.find(manifest, config.baseUrl, config.selectedModel, "audio")
        val provider = ModelCapabilityResolver.providerFor(manifest, config.baseUrl)
        // The request contract's path wins; endpoint.submitPath is used only when that path is
        // blank, and with neither there is no primary endpoint.
        val submitPath = capability?.request?.path.orEmpty().ifBlank { capability?.endpoint?.submitPath.orEmpty() }
        val primary = submitPath.takeIf { it.isNotBlank() }?.let { resolveEndpoint(config.baseUrl, it) }.orEmpty()
        val candidates = buildList {
            if (primary.isNotBlank()) add(primary)
            // Guessed endpoints follow the primary one, and distinct keeps the first copy, so a
            // guess equal to the primary URL does not move it later.
            addAll(legacyEndpoints(config.baseUrl, capability?.protocolFamily.orEmpty()))
        }.filter { it.isNotBlank() }.distinct()
        // Preferred endpoints only reorder the list and never add to it. For example, candidates
        // [A, B, C] with preferred [C, X] give [C, A, B], because X is not a candidate.
        val endpoints = (preferredEndpoints.filter { it in candidates } + candidates).distinct()
        val headers = requestHeaders(config.apiKey, provider)
        // Only the primary endpoint gets the capability, so only it gets a contract-shaped body;
        // every guessed endpoint gets the fixed legacy body.
        return CompiledAudioPlan(
            attempts = endpoints.map { endpoint ->
                val body = buildBody(
                    endpoint = endpoint,
                    config = config,
                    text = text,
                    voice = voice,
                    options = options,
                    capability = if (endpoint == primary) capability else null
                )
                CompiledAudioAttempt(
                    endpoint = endpoint,
                    headers = headers,
                    bodyJson = body.toString()
                )
            },
            capability = capability,
            provider = provider
        )
    }

    /**
     * With a provider that names an auth header, the value is scheme and key joined by a space,
     * with blank parts skipped: scheme "Bearer" and key "k" give "Bearer k", and a blank scheme
     * gives just "k".
     */
    fun requestHeaders(apiKey: String, provider: CapabilityProvider?): Map<String, String> {
        // A linked map keeps insertion order, so Content-Type comes first, and an extra header
        // with the same name as an earlier one replaces it.
        val headers = linkedMapOf("Content-Type" to "application/json; charset=utf-8")
        if (provider != null && provider.auth.header.isNotBlank()) {
            headers[provider.auth.header] = listOf(provider.auth.scheme, apiKey)
                .filter { it.isNotBlank() }
                .joinToString(" ")
            // Extra header templates accept both the {api_key} and ${api_key} placeholder forms.
            provider.auth.extraHeaders.forEach { (name, template) ->
                headers[name] = template.replace("{api_key}", apiKey).replace("\${api_key}", apiKey)
            }
        } else {
            // Without provider auth, a key that already starts with "Bearer " in any case is sent
            // unchanged, so the prefix is never doubled.
            headers["Authorization"] = if (apiKey.startsWith("Bearer ", ignoreCase = true)) {
                apiKey
            } else {
                "Bearer $apiKey"
            }
        }
        return headers
    }

    /**
     * A declared voices path gives exactly one URL. An empty list means the voices are already
     * known from the manifest; otherwise the caller gets several guessed catalog URLs to try in
     * order.
     */
    fun voiceEndpoints(manifest: CapabilityManifest, baseUrl: String, model: String): List<String> {
        val capability = ModelCapabilityResolver.find(manifest, baseUrl, model, "audio")
        val path = capability?.voices?.path.orEmpty()
        if (path.isNotBlank()) return listOf(resolveEndpoint(baseUrl, path))
        // Voices declared statically in the manifest need no catalog request.
        if (staticVoices(capability).isNotEmpty()) return emptyList()
        val apiBase = normalizedApiBase(baseUrl)
        return listOf(
            "$apiBase/skills/voices",
            "$apiBase/audio/voices",
            "$apiBase/voices",
            "${baseUrl.trim()}/voices"
        ).distinct()
    }

    /**
     * Falls back to "model" when the capability declares no voice model parameter or leaves it
     * blank.
     */
    fun voiceModelParameter(manifest: CapabilityManifest, baseUrl: String, model: String): String {
        return ModelCapabilityResolver.find(manifest, baseUrl, model, "audio")
            ?.voices
            ?.modelParameter
            ?.ifBlank { null }
            ?: "model"
    }

    /**
     * Declared presets come first, keeping only those with a non-blank voiceId. When none remain,
     * the allowed values of the "voice" parameter are used instead.
     */
    fun staticVoices(capability: ModelCapability?): List<AudioVoicePreset> {
        val presets = capability?.voices?.presets
            .orEmpty()
            .mapNotNull { preset ->
                preset.voiceId.takeIf { it.isNotBlank() }?.let {
                    AudioVoicePreset(
                        voiceId = it,
                        name = preset.name,
                        gender = preset.gender,
                        styleDescription = preset.styleDescription,
                        previewUrl = preset.previewUrl
                    )
                }
            }
        // Duplicates are removed ignoring case and the first copy is kept, so presets "Alloy" and
        // "alloy" leave only "Alloy".
        if (presets.isNotEmpty()) return presets.distinctBy { it.voiceId.lowercase() }
        // Each parameter value gets its label as a display name, or the value itself when the
        // label is missing or blank.
        val voiceParameter = capability?.parameters?.get("voice") ?: return emptyList()
        return voiceParameter.values.map { value ->
            AudioVoicePreset(
                voiceId = value,
                name = voiceParameter.labels[value].orEmpty().ifBlank { value }
            )
        }.distinctBy { it.voiceId.lowercase() }
    }

    /**
     * A body that is not valid JSON becomes an error result holding at most its first 300
     * characters, so any non-JSON error page still reaches the caller.
     */
    fun inspectResponse(rawJson: String, capability: ModelCapability?): AudioWireResult {
        val root = runCatching { JsonParser.parseString(rawJson) }.getOrNull()
            ?: return AudioWireResult(error = rawJson.take(300))
        // Response-level result paths are used only when that list is non-empty; otherwise the
        // endpoint-level list applies. Paths that resolve to nothing are dropped.
        val explicitResultValues = (
            capability?.response?.resultPaths.orEmpty().ifEmpty { capability?.endpoint?.resultPaths.orEmpty() }
            ).mapNotNull { jsonPath(root, it) }
        val explicitUrl = explicitResultValues.firstNotNullOfOrNull { it.asHttpUrl() }.orEmpty()
        val explicitBase64 = explicitResultValues.firstNotNullOfOrNull { it.asAudioBase64() }.orEmpty()
        val taskIdPaths = capability?.response?.taskIdPaths.orEmpty().ifEmpty { capability?.endpoint?.taskIdPaths.orEmpty() }
        val statusPaths = capability?.response?.statusPaths.orEmpty().ifEmpty { capability?.endpoint?.statusPaths.orEmpty() }
        // Error paths come only from the response contract, with no endpoint-level fallback.
        val errorPaths = capability?.response?.errorPaths.orEmpty()
        // Paths are tried in declared order, and the first non-blank primitive wins.
        val explicitStatus = statusPaths.asSequence().mapNotNull { jsonPath(root, it)?.primitiveString() }.firstOrNull { it.isNotBlank() }.orEmpty()
        val explicitError = errorPaths.asSequence().mapNotNull { jsonPath(root, it)?.primitiveString() }.firstOrNull { it.isNotBlank() }.orEmpty()
        // Each field falls back to a depth-first key search only when its declared paths yield
        // nothing, so declared paths always take precedence.
        val status = explicitStatus.ifBlank { recursiveString(root, STATUS_KEYS) }
        val message = explicitError.ifBlank { recursiveString(root, ERROR_KEYS) }
        val resultUrl = explicitUrl.ifBlank { recursiveUrl(root) }
        val base64 = explicitBase64.ifBlank { recursiveBase64(root) }
        val taskId = taskIdPaths.asSequence().mapNotNull { jsonPath(root, it)?.primitiveString() }.firstOrNull { it.isNotBlank() }.orEmpty().ifBlank { recursiveString(root, TASK_KEYS) }
        // Only a JSON boolean true under is_final or isFinal, at any depth, marks the result
        // final.
        val finalResult = recursiveBoolean(root, setOf("is_final", "isFinal"))
        return AudioWireResult(
            audioUrl = resultUrl,
            audioBase64 = base64,
            taskId = taskId,
            status = status,
            error = message,
            isFinal = finalResult
        )
    }

    /**
     * Configured poll paths come in this order: response.pollPath, response.pollPaths,
     * endpoint.pollPath, endpoint.pollPaths. Each has {task_id} replaced and is resolved against
     * baseUrl, and the derived fallback goes last.
     */
    fun pollEndpoints(baseUrl: String, generationEndpoint: String, taskId: String, capability: ModelCapability?): List<String> {
        val configured = buildList {
            capability?.response?.pollPath?.takeIf { it.isNotBlank() }?.let(::add)
            addAll(capability?.response?.pollPaths.orEmpty().filter { it.isNotBlank() })
            capability?.endpoint?.pollPath?.takeIf { it.isNotBlank() }?.let(::add)
            addAll(capability?.endpoint?.pollPaths.orEmpty().filter { it.isNotBlank() })
        }.map { resolveEndpoint(baseUrl, it.replace("{task_id}", taskId)) }
        // Derive a status URL from the generation endpoint as a last resort.
        val fallback = generationEndpoint.toHttpUrlOrNull()?.let { url ->
            if (url.encodedPath.contains("/media/generate", ignoreCase = true)) {
                url.newBuilder()
                    .encodedPath(url.encodedPath.replace(Regex("/generate/?$"), "/status"))
                    .query(null)
                    .addQueryParameter("task_id", taskId)
                    .build()
                    .toString()
            } else {
                "$generationEndpoint/$taskId"
            }
        }.orEmpty()
        // If the generation endpoint cannot be parsed, the fallback is empty and is filtered out
        // here, leaving only the configured URLs.
        return (configured + fallback).filter { it.isNotBlank() }.distinct()
    }

    /**
     * The response-level list is used when non-empty; otherwise the endpoint-level list applies.
     */
    fun successStatuses(capability: ModelCapability?): List<String> {
        return capability?.response?.successStatuses.orEmpty()
            .ifEmpty { capability?.endpoint?.successStatuses.orEmpty() }
    }

    /**
     * Same precedence as successStatuses: response-level first, endpoint-level when that is empty.
     */
    fun failureStatuses(capability: ModelCapability?): List<String> {
        return capability?.response?.failureStatuses.orEmpty()
            .ifEmpty { capability?.endpoint?.failureStatuses.orEmpty() }
    }

    /**
     * Writes each logical field (model, text, voice and so on) to the JSON path the capability
     * maps it to.
     */
    private fun buildBody(
        endpoint: String,
        config: AudioApiConfig,
        text: String,
        voice: String,
        options: AudioSpeechOptions,
        capability: ModelCapability?
    ): JsonObject {
        // Without a capability, only the endpoint URL decides the body layout.
        if (capability == null) return legacyBody(endpoint, config, text, voice, options)
        val requestContract = capability.request
        // The map is copied into a mutable one, so the default mappings added below never change
        // the shared contract.
        val fieldMap = requestContract.fieldMap.ifEmpty { capability.endpoint?.fieldMap.orEmpty() }
            .toMutableMap()
        val family = capability.protocolFamily.lowercase()
        // With no mapping declared anywhere, a protocol family containing "media" gets a
        // prompt/params layout; any other family gets input/voice/response_format names.
        if (fieldMap.isEmpty()) {
            if (family.contains("media")) {
                fieldMap.putAll(mapOf(
                    "model" to "model",
                    "text" to "prompt",
                    "voice" to "params.voice_id",
                    "emotion" to "params.emotion",
                    "speed" to "params.speed",
                    "pitch" to "params.pitch",
                    "emphasis" to "params.emphasis",
                    "pronunciation" to "params.pronunciation"
                ))
            } else {
                fieldMap.putAll(mapOf(
                    "model" to "model",
                    "text" to "input",
                    "voice" to "voice",
                    "format" to "response_format",
                    "speed" to "speed",
                    "instructions" to "instructions"
                ))
            }
        }
        val valueTypes = requestContract.valueTypes.ifEmpty { capability.endpoint?.valueTypes.orEmpty() }
        val defaults = requestContract.defaultValues.ifEmpty { capability.endpoint?.defaultValues.orEmpty() }
        val omitFields = requestContract.omitFields.map { it.lowercase() }.toSet()
        var body = JsonObject()

        // A field is skipped when its value is null, when it is listed in omitFields (compared
        // ignoring case), or when it has no mapped path; in that last case the return exits put
        // itself.
        fun put(field: String, value: Any?) {
            if (value == null || field.lowercase() in omitFields) return
            val path = fieldMap[field].orEmpty().ifBlank { return }
            // valueMap is keyed by the value's text, so valueMap["voice"]["alloy"] = "v1" writes
            // "v1". An unmapped value is written as is before type coercion.
            val mapped = requestContract.valueMap[field]?.get(value.toString()) ?: value
            putJsonPath(body, path, coerce(mapped, valueTypes[field]))
        }

        put("model", config.selectedModel)
        put("text", text)
        // The voice falls back to the contract default, then to "alloy", so a voice field is
        // always sent if one is mapped.
        put("voice", voice.ifBlank { defaults["voice"].orEmpty().ifBlank { "alloy" } })
        put("format", options.responseFormat.ifBlank { defaults["format"].orEmpty().ifBlank { "" } })
        // Speed is sent only when it differs from 1.0 or the contract lists it as required.
        if (options.speed != 1.0f || requestContract.requiredFields.contains("speed")) put("speed", options.speed)
        if (options.pitch != 0.0f) put("pitch", options.pitch)
        if (options.emotion.isNotBlank() && options.emotion != "") put("emotion", options.emotion)
        if (options.emphasis.isNotBlank()) put("emphasis", options.emphasis)
        if (options.pronunciation.isNotBlank()) put("pronunciation", options.pronunciation)
        buildInstructions(options).takeIf(String::isNotBlank)?.let { put("instructions", it) }
        // Defaults fill only mapped fields whose path is still empty, so values written above are
        // never replaced. Defaults also go through put, so valueMap and coercion apply to them
        // too.
        defaults.forEach { (field, value) ->
            if (!fieldMap[field].isNullOrBlank() && jsonPath(body, fieldMap.getValue(field)) == null) {
                put(field, value)
            }
        }
        // Dots and slashes are trimmed from the wrapper, so "input." nests the whole body as
        // {"input": {...}}, and "a.b" nests it two levels deep.
        requestContract.bodyWrapper.trim().trim('.', '/').takeIf(String::isNotBlank)?.let { wrapper ->
            val wrapped = JsonObject()
            putJsonPath(wrapped, wrapper, body)
            body = wrapped
        }
        return body
    }

    /**
     * Picks a layout from the endpoint URL alone, because no request contract is known here.
     */
    private fun legacyBody(
        endpoint: String,
        config: AudioApiConfig,
        text: String,
        voice: String,
        options: AudioSpeechOptions
    ): JsonObject = JsonObject().apply {
        // Media-generation endpoints take model and prompt at the top level, with the voice
        // options grouped under params.
        val geminiMedia = endpoint.contains("/media/generate", ignoreCase = true)
        if (geminiMedia) {
            addProperty("model", config.selectedModel)
            addProperty("prompt", text)
            add("params", JsonObject().apply {
                // model_version is written only for model names containing "gemini": "flash" when
                // the name also contains "flash", otherwise an empty string.
                if (config.selectedModel.contains("gemini", ignoreCase = true)) {
                    addProperty(
                        "model_version",
                        if (config.selectedModel.contains("flash", ignoreCase = true)) "flash" else ""
                    )
                }
                // voice_id is left out when the voice is blank or "alloy" in any case, so the
                // endpoint's own default voice applies.
                if (voice.isNotBlank() && !voice.equals("alloy", ignoreCase = true)) {
                    addProperty("voice_id", voice)
                }
                if (options.emotion.isNotBlank() && options.emotion != "") addProperty("emotion", options.emotion)
                if (options.speed != 1.0f) addProperty("speed", options.speed)
                if (options.pitch != 0.0f) addProperty("pitch", options.pitch)
                if (options.emphasis.isNotBlank()) addProperty("emphasis", options.emphasis)
                if (options.pronunciation.isNotBlank()) addProperty("pronunciation", options.pronunciation)
            })
        } else {
            // Text and format are each sent under two names, input/text and
            // response_format/format, so the body suits endpoints that expect either one.
            addProperty("model", config.selectedModel)
            addProperty("input", text)
            addProperty("text", text)
            addProperty("voice", voice.ifBlank { "alloy" })
            addProperty("response_format", options.responseFormat.ifBlank { "" })
            addProperty("format", options.responseFormat.ifBlank { "" })
            if (options.speed != 1.0f) addProperty("speed", options.speed)
            if (config.selectedModel.contains("", ignoreCase = true)) {
                buildInstructions(options).takeIf(String::isNotBlank)?.let {
                    addProperty("instructions", it)
                }
            }
        }
    }

    /**
     * Joins emotion, emphasis and pronunciation with no separator, skipping blank ones; the result
     * is empty when all three are blank.
     */
    private fun buildInstructions(options: AudioSpeechOptions): String = buildList {
        options.emotion.takeIf { it.isNotBlank() && it != "" }?.let { add(it) }
        options.emphasis.takeIf(String::isNotBlank)?.let { add(it) }
        options.pronunciation.takeIf(String::isNotBlank)?.let { add(it) }
    }.joinToString("")

    /**
     * When the protocol family mentions "speech", the speech URLs come first and the
     * media-generation URL last; otherwise the media-generation URL comes first.
     */
    private fun legacyEndpoints(baseUrl: String, protocolFamily: String): List<String> {
        val apiBase = normalizedApiBase(baseUrl)
        val speech = listOf("$apiBase/audio/speech", "$apiBase/audio/text-to-speech", "$apiBase")
        return if (protocolFamily.contains("speech", ignoreCase = true)) {
            speech + "$apiBase/media/generate"
        } else {
            listOf("$apiBase/media/generate") + speech
        }
    }

    private fun normalizedApiBase(baseUrl: String): String {
        val clean = baseUrl.trim()
        return when {
            clean.endsWith("", ignoreCase = true) -> clean
            clean.contains("", ignoreCase = true) -> clean.substringBeforeLast('/')
            else -> "$clean"
        }
    }

    private fun resolveEndpoint(baseUrl: String, rawPath: String): String {
        rawPath.toHttpUrlOrNull()?.let { return it.toString() }
        val base = "${baseUrl.trim()}/"
        // If the base URL cannot be parsed, the path is simply appended to it.
        return base.toHttpUrlOrNull()?.resolve(rawPath)?.toString()
            ?: base + rawPath
    }

    /**
     * Creates any missing intermediate objects and reuses existing ones, so "params.voice_id" and
     * "params.speed" end up in one params object. The last segment overwrites any earlier value.
     */
    private fun putJsonPath(root: JsonObject, rawPath: String, value: Any) {
        val parts = pathSegments(rawPath)
        if (parts.isEmpty()) return
        var node = root
        parts.dropLast(1).forEach { part ->
            node = node.getAsJsonObject(part) ?: JsonObject().also { node.add(part, it) }
        }
        node.add(parts.last(), toJson(value))
    }

    // Converts a value to the type declared for the field in the capability contract.
    private fun coerce(value: Any, rawType: String?): Any = when (rawType?.lowercase()) {
        "int", "integer" -> (value as? Number)?.toInt() ?: value.toString().toIntOrNull() ?: value
        "double", "number" -> (value as? Number)?.toDouble() ?: value.toString().toDoubleOrNull() ?: value
        "bool", "boolean" -> when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            else -> value.toString().equals("true", ignoreCase = true)
        }
        "string" -> value.toString()
        else -> value
    }

    /**
     * A JsonElement is inserted as it is, which lets the wrapper step embed the whole body object.
     */
    private fun toJson(value: Any): JsonElement = when (value) {
        is JsonElement -> value
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }

    /**
     * Array segments must be numeric in-range indexes. A missing key, a bad index, or a step into
     * a primitive returns null, and a path with no segments returns the root.
     */
    internal fun jsonPath(root: JsonElement, rawPath: String): JsonElement? {
        var node: JsonElement = root
        pathSegments(rawPath).forEach { part ->
            node = when {
                node.isJsonObject -> node.asJsonObject.get(part) ?: return null
                node.isJsonArray -> part.toIntOrNull()?.let { node.asJsonArray.getOrNull(it) } ?: return null
                else -> return null
            }
        }
        return node
    }

    /**
     * Strips a leading "$" and any leading dots or slashes, then splits on either '.' or '/'.
     * Segments are trimmed and blank ones dropped, so the two separators can be mixed.
     */
    private fun pathSegments(rawPath: String): List<String> = rawPath
        .trim()
        .removePrefix("$")
        .trimStart('.', '/')
        .replace(Regex(""), ".$1")
        .split('.', '/')
        .map(String::trim)
        .filter(String::isNotBlank)

    /**
     * Bounds-checked access, so an index outside the array gives null instead of an exception.
     */
    private fun JsonArray.getOrNull(index: Int): JsonElement? {
        return if (index in 0 until size()) get(index) else null
    }

    /**
     * Objects, arrays and JSON null give null. The text "null" is also treated as absent.
     */
    internal fun JsonElement.primitiveString(): String? {
        if (!isJsonPrimitive) return null
        return runCatching { asString }.getOrNull()?.takeIf { it != "null" }
    }

    private fun JsonElement.asHttpUrl(): String? = primitiveString()
        ?.takeIf { it.startsWith("http://") || it.startsWith("https://") }

    private fun JsonElement.asAudioBase64(): String? = primitiveString()
        ?.takeIf { it.length > 128 && !it.startsWith("http", ignoreCase = true) }

    /**
     * At each object the listed keys are checked first, then the children depth-first in entry
     * order. Top-level keys therefore win, and below that the first match found in depth-first
     * order wins.
     */
    private fun recursiveString(value: JsonElement, keys: Set<String>): String {
        if (value.isJsonObject) {
            keys.forEach { key ->
                value.asJsonObject.get(key)?.primitiveString()?.takeIf(String::isNotBlank)?.let { return it }
            }
            value.asJsonObject.entrySet().forEach { (_, child) ->
                recursiveString(child, keys).takeIf(String::isNotBlank)?.let { return it }
            }
        } else if (value.isJsonArray) {
            value.asJsonArray.forEach { child -> recursiveString(child, keys).takeIf(String::isNotBlank)?.let { return it } }
        }
        return ""
    }

    private fun recursiveUrl(value: JsonElement): String {
        if (value.isJsonObject) {
            URL_KEYS.forEach { key ->
                value.asJsonObject.get(key)?.asHttpUrl()?.let { return it }
            }
            value.asJsonObject.entrySet().forEach { (_, child) -> recursiveUrl(child).takeIf(String::isNotBlank)?.let { return it } }
        } else if (value.isJsonArray) {
            value.asJsonArray.forEach { child -> recursiveUrl(child).takeIf(String::isNotBlank)?.let { return it } }
        }
        return ""
    }

    /**
     * Same search order as recursiveString. A key counts only if its value passes the base64
     * length and no-"http" checks.
     */
    private fun recursiveBase64(value: JsonElement): String {
        if (value.isJsonObject) {
            BASE64_KEYS.forEach { key ->
                value.asJsonObject.get(key)?.asAudioBase64()?.let { return it }
            }
            value.asJsonObject.entrySet().forEach { (_, child) -> recursiveBase64(child).takeIf(String::isNotBlank)?.let { return it } }
        } else if (value.isJsonArray) {
            value.asJsonArray.forEach { child -> recursiveBase64(child).takeIf(String::isNotBlank)?.let { return it } }
        }
        return ""
    }

    /**
     * Only a real JSON boolean true counts; the string "true" or the number 1 does not.
     */
    private fun recursiveBoolean(value: JsonElement, keys: Set<String>): Boolean {
        if (value.isJsonObject) {
            keys.forEach { key ->
                val item = value.asJsonObject.get(key)
                if (item != null && item.isJsonPrimitive && item.asJsonPrimitive.isBoolean && item.asBoolean) return true
            }
            value.asJsonObject.entrySet().forEach { (_, child) ->
                if (recursiveBoolean(child, keys)) return true
            }
        } else if (value.isJsonArray) {
            value.asJsonArray.forEach { child ->
                if (recursiveBoolean(child, keys)) return true
            }
        }
        return false
    }

    /**
     * setOf keeps insertion order, so when one object holds several of these keys, the earlier key
     * in each set is preferred.
     */
    private val TASK_KEYS = setOf("task_id", "taskId", "", "job_id", "request_id")
    private val STATUS_KEYS = setOf("status", "state", "task_status", "status_group", "status_cn")
    private val ERROR_KEYS = setOf("message", "msg", "error", "detail")
    private val URL_KEYS = setOf("audio_url", "audioUrl", "result_url", "resultUrl", "url", "output_url", "download_url")
    private val BASE64_KEYS = setOf("audio", "b64_json", "base64", "audio_base64")
}
