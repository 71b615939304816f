/*
 * Resolves the request parameters an image model supports by querying model-detail URLs derived
 * from the base URL and turning the JSON it finds into an ImageModelParameterProfile. fetch tries
 * each candidate URL in order, and parseProfile turns the first usable body into a profile. The
 * recursive finders search the JSON for endpoint, format, parameter names, option lists and
 * resolution tiers. The parsed result is then merged with the built-in profile for the model name
 * and with list metadata. If no URL yields a profile, only the built-in profile and list metadata
 * are combined.
 */
package com.calsatec.data

import com.calsatec.model.DiscoveredModelInfo
import com.calsatec.model.ImageModelParameterProfile
import com.calsatec.model.ImageModelParameterProfiles
import com.calsatec.model.ParameterChoice
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object ImageModelProfileDiscovery {
    /**
     * One client shared by every fetch call, so the timeouts apply to each detail request.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Runs on the IO dispatcher because the calls are blocking. Returns null only when no URL
     * yields a profile and no built-in profile exists for the model name.
     */
    suspend fun fetch(
        baseUrl: String,
        apiKey: String,
        modelName: String,
        listInfo: DiscoveredModelInfo? = null,
    ): ImageModelParameterProfile? = withContext(Dispatchers.IO) {
        // Looked up once and reused for every candidate URL and for the final fallback.
        val builtIn = ImageModelParameterProfiles.builtIn(modelName)
        // URLs are tried in detailEndpoints order. Non-2xx responses, network errors and bodies
        // that give no profile all move on to the next URL.
        detailEndpoints(baseUrl, modelName).forEach { url ->
            val request = Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $apiKey")
                .build()
            try {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    // A missing body becomes an empty string, which the tokener rejects;
                    // runCatching turns that into null, so parseProfile returns null.
                    val text = response.body?.string().orEmpty()
                    val root = runCatching { JSONTokener(text).nextValue() }.getOrNull()
                    val profile = parseProfile(root, modelName, listInfo, builtIn)
                    // Leaves the whole withContext block, so later URLs are never requested once
                    // one succeeds.
                    if (profile != null) return@withContext profile
                }
            } catch (e: Exception) {
                // try next endpoint
            }
        }
        // No detail endpoint produced a profile: fall back to the built-in profile merged with list metadata.
        mergeListMetadata(builtIn, listInfo)
    }

    private fun parseProfile(
        root: Any?,
        modelName: String,
        listInfo: DiscoveredModelInfo?,
        builtIn: ImageModelParameterProfile?,
    ): ImageModelParameterProfile? {
        // A body that is not a JSON object (an array, or null after an empty or unparseable body)
        // yields null, so fetch tries the next endpoint. A non-null result here also ends the
        // endpoint loop in fetch.
        val apiObject = root as? JSONObject ?: return null
        // Parameter searches run on the unwrapped object, but they are deep searches, so nested
        // wrappers are still reached.
        val model = unwrap(apiObject)
        // Values found in the detail body take precedence; list metadata only fills blanks, and
        // protocolHint is applied after that when the profile is built.
        val endpoint = findStringDeep(model, setOf("api_endpoint", "endpoint")).ifBlank {
            listInfo?.apiEndpoint.orEmpty()
        }
        val apiFormat = findStringDeep(model, setOf("api_format", "format")).ifBlank {
            listInfo?.apiFormat.orEmpty()
        }
        val size = extractOptions(findParameterNode(model, "size"))
        val quality = extractOptions(findParameterNode(model, "quality"))
        val resolution = extractOptions(findParameterNode(model, "resolution"))
        // Collected before inferProtocolHint because its choice depends on whether size,
        // resolution and notify_url are declared parameters.
        val requestFields = extractParameterNames(model)
        val apiResolutionTiers = extractResolutionTiers(model)
        val protocolHint = inferProtocolHint(model, listInfo, requestFields)

        val sizeMatrix = linkedMapOf<String, String>()
        val ratios = linkedSetOf<String>()
        val parsedResolutions = linkedSetOf<String>()
        // Each size option is parsed as WIDTHxHEIGHT. For example, "2048x2048" gives ratio 1:1 and
        // area 4,194,304, so the label is 2K and the key "2K|1:1" maps to "2048x2048". Values
        // without two 2–5 digit numbers are skipped.
        size.forEach { option ->
            val match = Regex("(\\d{2,5})[xX×](\\d{2,5})").find(option.value) ?: return@forEach
            val width = match.groupValues[1].toIntOrNull() ?: return@forEach
            val height = match.groupValues[2].toIntOrNull() ?: return@forEach
            val ratio = ratioLabel(width, height)
            val resolutionLabel = resolutionLabel(width, height, option.description)
            ratios += ratio
            parsedResolutions += resolutionLabel
            // When two sizes share a label and ratio, the later option overwrites the earlier one.
            sizeMatrix["$resolutionLabel|$ratio"] = option.value
        }

        val parsed = ImageModelParameterProfile(
            modelName = modelName,
            endpoint = endpoint.ifBlank { protocolHint?.endpoint.orEmpty() },
            apiFormat = apiFormat.ifBlank { protocolHint?.apiFormat.orEmpty() },
            ratios = ratios.map { ParameterChoice(it, it) },
            resolutions = buildResolutionChoices(parsedResolutions, resolution),
            qualities = quality
                .mapNotNull { option ->
                    val raw = option.value.trim()
                    // The stored value is lowercased and only the display label is translated, so
                    // "HD" and "hd" collapse into one choice through distinctBy.
                    if (raw.isBlank()) null else ParameterChoice(qualityLabel(raw), raw.lowercase(Locale.ROOT))
                }
                .distinctBy { it.value }
                .ifEmpty {
                    // With no explicit quality options, resolution tiers found anywhere in the
                    // body stand in as quality choices, but only for models that take a size
                    // parameter.
                    if ("size" in requestFields && apiResolutionTiers.isNotEmpty()) {
                        apiResolutionTiers.map { ParameterChoice(resolutionQualityLabel(it), it) }
                    } else {
                        emptyList()
                    }
                },
            sizeMatrix = sizeMatrix,
            requestFields = requestFields,
            supportsReferenceImages = findParameterNode(model, "images") != null,
            source = "云端模型详情",
        )
        // Returning null here makes fetch try the next URL.
        return mergeProfiles(parsed, builtIn, listInfo)
    }

    /**
     * Rule order: with no built-in profile and nothing parsed for ratios or qualities, only a
     * non-blank endpoint keeps the result. A built-in profile with the built-in source label and
     * both endpoint and format set wins outright. Otherwise each field is taken from parsed when
     * non-empty and from base when not.
     */
    private fun mergeProfiles(
        parsed: ImageModelParameterProfile,
        builtIn: ImageModelParameterProfile?,
        listInfo: DiscoveredModelInfo?,
    ): ImageModelParameterProfile? {
        val base = builtIn ?: parsed
        if (builtIn == null && parsed.ratios.isEmpty() && parsed.qualities.isEmpty()) {
            return parsed.takeIf { it.endpoint.isNotBlank() }
        }
        // Only modelName and the reference-image flag come from the detail body here; ratios,
        // sizes and endpoint stay as built in.
        val builtInTrustedFormat = builtIn?.takeIf {
            it.source.contains("内置模型库") && it.endpoint.isNotBlank() && it.apiFormat.isNotBlank()
        }
        if (builtInTrustedFormat != null) {
            return builtInTrustedFormat.copy(
                modelName = parsed.modelName.ifBlank { builtInTrustedFormat.modelName },
                supportsReferenceImages = builtInTrustedFormat.supportsReferenceImages || parsed.supportsReferenceImages,
                source = "内置模型库",
            )
        }
        // When builtIn is null, base is parsed itself, so this copy mostly keeps parsed. The
        // source switches to the cloud label only if the body supplied ratios or qualities.
        return base.copy(
            endpoint = parsed.endpoint.ifBlank { listInfo?.apiEndpoint.orEmpty().ifBlank { base.endpoint } },
            apiFormat = parsed.apiFormat.ifBlank { listInfo?.apiFormat.orEmpty().ifBlank { base.apiFormat } },
            ratios = parsed.ratios.ifEmpty { base.ratios },
            resolutions = parsed.resolutions.ifEmpty { base.resolutions },
            qualities = parsed.qualities.ifEmpty { base.qualities },
            sizeMatrix = parsed.sizeMatrix.ifEmpty { base.sizeMatrix },
            requestFields = parsed.requestFields.ifEmpty { base.requestFields },
            supportsReferenceImages = base.supportsReferenceImages || parsed.supportsReferenceImages,
            source = if (parsed.ratios.isEmpty() && parsed.qualities.isEmpty()) base.source else "云端模型详情",
        )
    }

    /**
     * Used only when no detail URL produced a profile. A null profile stays null, because only an
     * existing profile is copied.
     */
    private fun mergeListMetadata(
        profile: ImageModelParameterProfile?,
        listInfo: DiscoveredModelInfo?,
    ): ImageModelParameterProfile? {
        // A complete built-in profile is returned untouched, so list metadata cannot override its
        // endpoint or format.
        if (profile != null && profile.source?.contains("内置模型库") == true && profile.endpoint.isNotBlank() && profile.apiFormat.isNotBlank()) return profile
        // With no model and no request fields, openAiImageProfile is true, so the hint comes only
        // from tags and descriptions and may be null.
        val protocolHint = inferProtocolHint(null, listInfo, emptyList())
        return profile?.copy(
            endpoint = listInfo?.apiEndpoint.orEmpty().ifBlank { protocolHint?.endpoint.orEmpty() }.ifBlank { profile.endpoint },
            apiFormat = listInfo?.apiFormat.orEmpty().ifBlank { protocolHint?.apiFormat.orEmpty() }.ifBlank { profile.apiFormat },
        )
    }

    /**
     * A JSON object counts as a parameter definition when it has a name (or key) plus a type
     * field. Names are lowercased and deduplicated in first-seen order, and the search stops below
     * depth 8.
     */
    private fun extractParameterNames(root: JSONObject): List<String> {
        val names = linkedSetOf<String>()
        fun visit(value: Any?, depth: Int) {
            if (depth > 8) return
            when (value) {
                is JSONObject -> {
                    val name = value.optString("name").ifBlank { value.optString("key") }
                    if (name.isNotBlank() && value.has("type")) names += name.lowercase(Locale.ROOT)
                    value.keys().forEach { visit(value.opt(it), depth + 1) }
                }
                is JSONArray -> repeat(value.length()) { visit(value.opt(it), depth + 1) }
            }
        }
        visit(root, 0)
        return names.toList()
    }

    /**
     * Picks between the media-generate and OpenAI-images protocols. Declaring notify_url, or
     * declaring resolution without size, always selects media-generate.
     */
    private fun inferProtocolHint(
        model: JSONObject?,
        listInfo: DiscoveredModelInfo?,
        requestFields: List<String>,
    ): ProtocolHint? {
        val tags = buildList {
            model?.optJSONArray("tags")?.let { addAll(parseStringArray(it)) }
            addAll(listInfo?.tags.orEmpty())
        }.map { it.lowercase(Locale.ROOT) }
        val documentText = listOf(
            model?.optString("description").orEmpty(),
            model?.optString("description_zh").orEmpty(),
            listInfo?.description.orEmpty(),
        ).joinToString(" ").lowercase(Locale.ROOT)

        val mediaGenerate = ProtocolHint("/v1/media/generate", "media_generate")
        // Example: fields [prompt, size] give true. Fields [prompt, resolution] give false, so
        // media-generate is returned without checking tags.
        val openAiImageProfile = "notify_url" !in requestFields &&
            ("resolution" !in requestFields || "size" in requestFields)

        if (openAiImageProfile) {
            if (tags.any { it.contains("media_generate") || it.contains("unified_media") }) return mediaGenerate
            if ("/v1/media/generate" in documentText) return mediaGenerate
            if (
                tags.any { it in setOf("openai", "ope", "openai-compatible") }
                || "openai" in documentText
                || ("size" in requestFields && "resolution" !in requestFields)
            ) {
                // Reached by an OpenAI-style tag, "openai" anywhere in the descriptions, or size
                // being declared without resolution. Media-related tags and text are checked first
                // and win.
                return ProtocolHint("/v1/images/generations", "openai_images_json")
            }
            // Null lets the callers fall back to list metadata or the built-in endpoint and
            // format.
            return null
        }
        return mediaGenerate
    }

    /**
     * Trims each element and drops blanks; non-string elements become their string form through
     * optString.
     */
    private fun parseStringArray(array: JSONArray): List<String> = buildList {
        for (index in 0 until array.length()) {
            val value = array.optString(index).trim()
            if (value.isNotBlank()) add(value)
        }
    }

    private data class ProtocolHint(
        val endpoint: String,
        val apiFormat: String,
    )

    private data class OptionEntry(
        val value: String,
        val description: String = "",
    )

    /**
     * Accepts either a bare array of options or an object holding one under a known key. Array
     * items may be strings or objects, and other item types are ignored.
     */
    private fun extractOptions(node: Any?): List<OptionEntry> = when (node) {
        is JSONArray -> buildList {
            repeat(node.length()) { index ->
                when (val item = node.opt(index)) {
                    is String -> add(OptionEntry(item))
                    is JSONObject -> {
                        // The first non-blank of value, name, id or const becomes the value. An
                        // item with none of them is skipped.
                        val value = listOf("value", "name", "id", "const")
                            .firstNotNullOfOrNull { key -> item.optString(key).takeIf(String::isNotBlank) }
                            ?: return@repeat
                        add(
                            OptionEntry(
                                value = value,
                                description = listOf("description", "label", "title", "note")
                                    .joinToString(" ") { key -> item.optString(key) },
                            ),
                        )
                    }
                }
            }
        }
        is JSONObject -> {
            // Keys are tried in this order, and the first that yields at least one option is used.
            // Nested objects such as oneOf entries recurse through the array branch.
            listOf("enum", "options", "values", "choices", "allowed_values", "oneOf")
                .firstNotNullOfOrNull { key -> extractOptions(node.opt(key)).takeIf { it.isNotEmpty() } }
                .orEmpty()
        }
        else -> emptyList()
    }

    /**
     * Depth-first search in key order. It returns the value stored under the parameter key, or an
     * object whose name or key equals the parameter ignoring case, and gives up below depth 10.
     */
    private fun findParameterNode(root: Any?, parameter: String, depth: Int = 0): Any? {
        if (depth > 10) return null
        when (root) {
            is JSONObject -> {
                // A direct key match wins over the name check, so {"size": {...}} yields the inner
                // value rather than the enclosing object.
                if (root.has(parameter)) return root.opt(parameter)
                val name = root.optString("name").ifBlank { root.optString("key") }
                if (name.equals(parameter, ignoreCase = true)) return root
                root.keys().forEach { key ->
                    val found = findParameterNode(root.opt(key), parameter, depth + 1)
                    if (found != null) return found
                }
            }
            is JSONArray -> repeat(root.length()) { index ->
                val found = findParameterNode(root.opt(index), parameter, depth + 1)
                if (found != null) return found
            }
        }
        return null
    }

    /**
     * At each object, names are checked in set order before its children are searched, so a
     * shallow "format" beats a deeper "api_format".
     */
    private fun findStringDeep(root: Any?, names: Set<String>, depth: Int = 0): String {
        if (depth > 8) return ""
        when (root) {
            is JSONObject -> {
                names.firstNotNullOfOrNull { name -> root.optString(name).takeIf(String::isNotBlank) }?.let { return it }
                root.keys().forEach { key ->
                    val found = findStringDeep(root.opt(key), names, depth + 1)
                    if (found.isNotBlank()) return found
                }
            }
            is JSONArray -> repeat(root.length()) { index ->
                val found = findStringDeep(root.opt(index), names, depth + 1)
                if (found.isNotBlank()) return found
            }
        }
        return ""
    }

    /**
     * Only the first wrapper found is removed: model, then data, then result. Otherwise the root
     * is used as is.
     */
    private fun unwrap(root: JSONObject): JSONObject = root.optJSONObject("model")
        ?: root.optJSONObject("data")
        ?: root.optJSONObject("result")
        ?: root

    /**
     * Explicit resolution options come first and keep their stored values; labels derived from
     * sizes are added only when missing.
     */
    private fun buildResolutionChoices(
        derived: Set<String>,
        explicit: List<OptionEntry>,
    ): List<ParameterChoice> {
        val values = linkedMapOf<String, String>()
        explicit.forEach { entry ->
            values[resolutionDisplayLabel(entry.value)] = entry.value.lowercase(Locale.ROOT)
        }
        derived.forEach { label -> values.putIfAbsent(label, label.lowercase(Locale.ROOT)) }
        // "Auto" is added only when at least one resolution exists, so a body with no resolution
        // data leaves the list empty.
        if (values.isNotEmpty()) values.putIfAbsent("自动", "auto")
        val order = listOf("自动", "1K", "2K", "4K")
        // Example: explicit ["2k"] and derived {1K, 2K} give the auto choice, then 1K, then 2K.
        // Labels outside the fixed order sort after them and keep their insertion order.
        return values.entries
            .sortedBy { order.indexOf(it.key).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }
            .map { ParameterChoice(it.key, it.value) }
    }

    private fun resolutionDisplayLabel(value: String): String = when (value.lowercase(Locale.ROOT)) {
        "auto" -> "自动"
        "1k" -> "1K"
        "2k" -> "2K"
        "4k" -> "4K"
        else -> value.uppercase(Locale.ROOT)
    }

    private fun qualityLabel(value: String): String = when (value.lowercase(Locale.ROOT)) {
        "auto" -> "自动"
        "standard" -> "标准"
        "high" -> "高"
        "medium" -> "中"
        "low" -> "低"
        "hd" -> "高清"
        else -> value
    }

    /**
     * Used only for tiers that stand in as qualities. Unknown tiers such as 3K show as the
     * uppercased tier.
     */
    private fun resolutionQualityLabel(value: String): String = when (value.uppercase(Locale.ROOT)) {
        "1K" -> "标准 1K"
        "2K" -> "高清 2K"
        "4K" -> "超清 4K"
        else -> value.uppercase(Locale.ROOT)
    }

    /**
     * Tiers come from object keys matched anywhere in the key, and from string values matched only
     * as standalone tokens. So "2K and 4K" yields 2K and 4K, while "12k5" yields nothing.
     */
    private fun extractResolutionTiers(root: Any?, depth: Int = 0): List<String> {
        if (depth > 10) return emptyList()
        val tiers = linkedSetOf<String>()
        fun visit(value: Any?, currentDepth: Int) {
            if (currentDepth > 10) return
            when (value) {
                is JSONObject -> value.keys().forEach { key ->
                    Regex("(?i)([1-8]k)").findAll(key).forEach { match ->
                        tiers += match.groupValues[1].uppercase(Locale.ROOT)
                    }
                    // Recursion continues into the value after scanning its key, so nested keys
                    // are scanned too.
                    visit(value.opt(key), currentDepth + 1)
                }
                is JSONArray -> repeat(value.length()) { index -> visit(value.opt(index), currentDepth + 1) }
                is String -> Regex("(?i)(?:^|[^a-z0-9])([1-8]k)(?:$|[^a-z0-9])").findAll(value).forEach { match ->
                    tiers += match.groupValues[1].uppercase(Locale.ROOT)
                }
            }
        }

        visit(root, depth)
        val order = listOf("1K", "2K", "3K", "4K", "5K", "6K", "7K", "8K")
        // Sorted 1K through 8K regardless of the order found.
        return tiers.sortedBy { tier -> order.indexOf(tier).takeIf { it >= 0 } ?: Int.MAX_VALUE }
    }

    /**
     * A tier named in the option description wins, checked 4K first. Otherwise the pixel area
     * decides: 1024x1024 (1,048,576) gives 1K and 4096x4096 (16,777,216) gives 4K.
     */
    private fun resolutionLabel(width: Int, height: Int, description: String): String {
        val normalized = description.uppercase(Locale.ROOT)
        return when {
            "4K" in normalized -> "4K"
            "2K" in normalized -> "2K"
            "1K" in normalized -> "1K"
            // The multiplication is done in Long so large dimensions cannot overflow Int.
            width.toLong() * height < 3_000_000L -> "1K"
            width.toLong() * height < 7_500_000L -> "2K"
            else -> "4K"
        }
    }

    /**
     * Snaps to the nearest of seven common ratios. For example, 1920x1080 gives 1.778, which
     * becomes 16:9; 1000x1100 gives 0.909, which is closer to 1:1 (distance 0.091) than to 3:4
     * (0.159).
     */
    private fun ratioLabel(width: Int, height: Int): String {
        val ratio = width.toDouble() / height.toDouble()
        return listOf(
            "1:1" to 1.0,
            "2:3" to 2.0 / 3.0,
            "3:2" to 3.0 / 2.0,
            "3:4" to 3.0 / 4.0,
            "4:3" to 4.0 / 3.0,
            "9:16" to 9.0 / 16.0,
            "16:9" to 16.0 / 9.0,
        ).minByOrNull { (_, target) -> abs(target - ratio) }?.first ?: "$width:$height"
    }

    /**
     * Builds the candidate detail URLs in the order fetch tries them. An unparseable base URL
     * yields an empty list, so fetch goes straight to its fallback.
     */
    private fun detailEndpoints(rawBaseUrl: String, modelName: String) = buildList {
        val base = rawBaseUrl.trim().trimEnd('/').toHttpUrlOrNull() ?: return@buildList
        val segments = base.pathSegments
        // With a base path ending in "v1" or "v1beta", only the unversioned path is added, since
        // it already lands under that version.
        val last = segments.lastOrNull().orEmpty().lowercase(Locale.ROOT)
        add(
            base.newBuilder()
                .addPathSegments("skills/models")
                .addPathSegment(modelName)
                .build(),
        )
        // Only add the versioned path when the base URL does not already end in a version segment.
        if (!last.matches(Regex("v\\d+(beta)?"))) {
            add(
                base.newBuilder()
                    .addPathSegments("v1/skills/models")
                    .addPathSegment(modelName)
                    .build(),
            )
        }
    }.distinct()
}
