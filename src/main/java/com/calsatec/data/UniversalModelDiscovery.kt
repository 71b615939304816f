/*
 * Finds the models a remote API offers, starting from a base URL and an API key. fetchAll builds
 * candidate list URLs and tries them in order. For each one, fetchEndpoint pages through results:
 * executePage sends the request, parseResponse pulls out names and details, and resolveNextPage
 * picks the next URL. classifyAndFilter then gives each model a type and, if asked, keeps only
 * that type. One shared OkHttpClient carries every request, and a 401 or 403 stops the search at
 * once.
 */
package com.calsatec.data

import com.calsatec.model.DiscoveredModelInfo
import com.calsatec.model.ModelApiEndpoint
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object UniversalModelDiscovery {
    /**
     * Sent as the limit query value on the plain models candidates, and only when the URL has no
     * limit yet; skills candidates never get it.
     */
    private const val REQUESTED_PAGE_SIZE = 1_000
    /**
     * Caps the pages read from one endpoint; stopping at this cap with a next page still pending
     * marks the result partial.
     */
    private const val MAX_PAGES = 50
    /**
     * The only type values accepted; any other requested type or manual category is treated as
     * absent.
     */
    private val MODEL_TYPES = setOf("chat", "image", "video", "audio")

    /**
     * Built once and reused by every call; the timeouts apply to each page request separately.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the classified result of the first candidate that reports success or yields any
     * model, so a partly failed walk that collected models is still accepted.
     */
    suspend fun fetchAll(
        baseUrl: String,
        apiKey: String,
        modelType: String? = null,
        manualCategories: Map<String, String> = emptyMap(),
        onProgress: (ModelDiscoveryProgress) -> Unit = {}
    ): ModelDiscoveryResult {
        // Empty only when the trimmed base URL does not parse as an HTTP URL.
        val candidates = buildEndpointCandidates(baseUrl, modelType)
        if (candidates.isEmpty()) {
            return ModelDiscoveryResult(success = false, error = "Base URL 格式无效")
        }
        var lastError = "云端未返回可识别的模型列表"
        for (endpoint in candidates) {
            // Checks for cancellation between candidates, so a cancelled caller does not start
            // another endpoint's requests.
            currentCoroutineContext().ensureActive()
            val result = fetchEndpoint(endpoint, apiKey, onProgress)
            if (result.success || result.models.isNotEmpty()) {
                return classifyAndFilter(result, modelType, endpoint, manualCategories)
            }
            // A blank error keeps the previous message, so the final report is the last non-blank
            // one seen.
            lastError = result.error.ifBlank { lastError }
            // Stop probing other paths after an authentication failure.
            // Other errors fall back to the next candidate endpoint.
            if (lastError.startsWith("HTTP 401") || lastError.startsWith("HTTP 403")) {
                // Returned unclassified, with the pages and source URL that fetchEndpoint
                // recorded.
                return result
            }
        }
        // Reached when every candidate failed or returned no models.
        return ModelDiscoveryResult(success = false, error = lastError)
    }

    /**
     * Picks each model's type by priority: a manual category, then a valid type the server sent,
     * then the scope of a skills endpoint, then keyword inference. For example, "flux-dev" with no
     * manual entry and no server type is inferred as "image".
     */
    private fun classifyAndFilter(
        result: ModelDiscoveryResult,
        requestedType: String?,
        sourceEndpoint: HttpUrl,
        manualCategories: Map<String, String>
    ): ModelDiscoveryResult {
        // A missing or unknown requested type becomes null, which means no filtering.
        val filterType = requestedType?.trim()?.lowercase()
            ?.takeIf { it in MODEL_TYPES }
        // True when the path ends in /skills/models and its type query equals filterType, where
        // both may be null.
        val sourceIsSkillsModels = sourceEndpoint.encodedPath.endsWith("/skills/models")
            && sourceEndpoint.queryParameter("type") == filterType
        // Names and categories are lowercased, so manual entries match model names regardless of
        // case.
        val explicitCategories = manualCategories.entries.associate { (name, category) ->
            name.lowercase() to category.lowercase()
        }
        val detailsByName = result.modelDetails.associateBy { it.name }
        val classifiedDetails = result.models.map { modelName ->
            val discovered = detailsByName[modelName] ?: DiscoveredModelInfo(name = modelName)
            val explicitType = explicitCategories[modelName.lowercase()]?.takeIf { it in MODEL_TYPES }
            val guessedType = when {
                explicitType != null -> explicitType
                // Server types were lowercased during parsing, so "Image" from the server matches
                // here.
                discovered.type in MODEL_TYPES -> discovered.type
                // The skills/models endpoint is already scoped server-side.
                sourceIsSkillsModels -> filterType ?: ""
                else -> inferModelType(modelName, discovered.tags, discovered.description)
            }
            // Keeps every other field of the discovered info and replaces only the type.
            discovered.copy(type = guessedType)
        }
        // Counts cover every classified model, including models the type filter drops below.
        val typeCounts = MODEL_TYPES.associateWith { type ->
            classifiedDetails.count { it.type == type }
        }
        // A blank type means neither manual data, the server, nor inference could place the model.
        val untypedDetails = classifiedDetails.filter { it.type.isBlank() }
        val untypedNames = untypedDetails.map { it.name }
        // Without a filter, the model name list stays as fetched and only the details are replaced
        // by their classified copies.
        if (filterType == null) {
            return result.copy(
                modelDetails = classifiedDetails,
                categoryCounts = typeCounts,
                unclassifiedCount = untypedDetails.size,
                unclassifiedModels = untypedNames,
                unclassifiedDetails = untypedDetails
            )
        }
        // With a filter, names and details both shrink to the matching type, while unclassified
        // models are still reported separately.
        val filteredDetails = classifiedDetails.filter { it.type == filterType }
        return result.copy(
            models = filteredDetails.map { it.name },
            modelDetails = filteredDetails,
            categoryCounts = typeCounts,
            unclassifiedCount = untypedDetails.size,
            unclassifiedModels = untypedNames,
            unclassifiedDetails = untypedDetails
        )
    }

    /** Infers a single model type from the name first, then from the name, description and tags. */
    private fun inferModelType(modelName: String, tags: List<String>, description: String): String {
        // All keywords are lowercase and are matched as substrings of lowercased text.
        val imageKeywords = listOf(
            "image", "images", "img", "gpt-image", "dall-e", "dalle", "seedream",
            "flux", "midjourney", "ideogram", "imagen", "stable-diffusion",
            "sdxl", "kolors", "qwen-image", "nano-banana", "recraft", "文生图", "图生图", "绘图"
        )
        val videoKeywords = listOf(
            "video", "sora", "kling", "veo", "runway", "luma", "hailuo",
            "seedance", "wan2", "vidu", "cogvideo", "hunyuanvideo", "motion",
            "文生视频", "图生视频", "视频"
        )
        val audioKeywords = listOf(
            "audio", "tts", "speech", "voice", "whisper", "asr", "music", "suno",
            "elevenlabs", "fish-speech", "语音", "音频", "音乐"
        )
        val chatKeywords = listOf(
            "chat", "gpt", "claude", "gemini", "deepseek", "qwen", "doubao", "llama",
            "grok", "mistral", "glm", "kimi", "command-r", "o1", "o3", "o4", "对话", "语言模型"
        )
        // Order decides ties: video beats audio, audio beats image, and image beats chat. So
        // "gpt-image-1" hits "image" before the chat keyword "gpt", and "qwen-image" becomes image
        // rather than chat.
        fun classify(text: String): String {
            return when {
                videoKeywords.any(text::contains) -> "video"
                audioKeywords.any(text::contains) -> "audio"
                imageKeywords.any(text::contains) -> "image"
                chatKeywords.any(text::contains) -> "chat"
                else -> ""
            }
        }
        // The name is tried alone first, so a keyword in the description or tags cannot override
        // one found in the name.
        val normalizedName = modelName.lowercase()
        val metadata = (listOf(modelName, description) + tags).joinToString(" ").lowercase()
        // Returns blank when neither text matches, and the model is then counted as unclassified.
        return classify(normalizedName).ifBlank { classify(metadata) }
    }

    /**
     * Collects models across pages into ordered sets, so names keep first-seen order and
     * duplicates are dropped. Details are keyed by name, so a later page overwrites an earlier
     * entry with the same name.
     */
    private suspend fun fetchEndpoint(
        firstEndpoint: HttpUrl,
        apiKey: String,
        onProgress: (ModelDiscoveryProgress) -> Unit
    ): ModelDiscoveryResult {
        val models = LinkedHashSet<String>()
        val modelDetails = LinkedHashMap<String, DiscoveredModelInfo>()
        // Stops the walk if a URL repeats, which guards against next links that point back to an
        // earlier page.
        val visitedUrls = LinkedHashSet<String>()
        // Stops the walk if a page repeats the exact name list of an earlier page, as a server
        // that ignores the cursor would.
        val pageSignatures = LinkedHashSet<String>()
        var currentEndpoint: HttpUrl? = firstEndpoint
        var pages = 0
        var lastResponseFormat = ""

        while (currentEndpoint != null && pages < MAX_PAGES) {
            currentCoroutineContext().ensureActive()
            val requestUrl = currentEndpoint
            // A repeated URL ends the walk normally, returning success with what was collected.
            if (!visitedUrls.add(requestUrl.toString())) break
            pages++
            onProgress(ModelDiscoveryProgress(pages, models.size, "正在获取第 $pages 页"))

            val page = executePage(requestUrl, apiKey)
            // A failed request keeps earlier pages: for example, if page 3 fails after two pages
            // gave 150 models, the result is success and partial with pages = 2 and the HTTP error
            // text.
            if (!page.success) {
                return ModelDiscoveryResult(
                    success = models.isNotEmpty(),
                    models = models.toList(),
                    modelDetails = modelDetails.values.toList(),
                    partial = models.isNotEmpty(),
                    pages = pages - 1,
                    sourceUrl = firstEndpoint.toString(),
                    responseFormat = lastResponseFormat,
                    error = page.error
                )
            }
            // An unrecognized page returns no models, even those collected from earlier pages, and
            // replaces the parser's error with a fixed message.
            if (!page.recognized) {
                return ModelDiscoveryResult(
                    success = false,
                    pages = pages,
                    sourceUrl = firstEndpoint.toString(),
                    error = "响应成功，但没有识别到 data/models/items 模型列表"
                )
            }

            lastResponseFormat = page.responseFormat
            // Names are joined with a NUL separator to form the signature; an empty page gives a
            // blank signature and is never treated as a repeat.
            val pageSignature = page.models.joinToString("\u0000")
            if (pageSignature.isNotBlank() && !pageSignatures.add(pageSignature)) break

            models += page.models
            page.modelDetails.forEach { detail ->
                if (detail.name.isNotBlank()) modelDetails[detail.name] = detail
            }
            onProgress(ModelDiscoveryProgress(pages, models.size, "已获取 ${models.size} 个模型"))
            // The distinct count collected so far is passed on for total-based paging.
            currentEndpoint = resolveNextPage(requestUrl, page, models.size)
        }

        // Partial only when the cap was hit while another page URL was still pending.
        val paginationStopped = currentEndpoint != null && pages >= MAX_PAGES
        return ModelDiscoveryResult(
            success = true,
            models = models.toList(),
            modelDetails = modelDetails.values.toList(),
            partial = paginationStopped,
            pages = pages,
            sourceUrl = firstEndpoint.toString(),
            responseFormat = lastResponseFormat,
            error = if (paginationStopped) "已达到最多 $MAX_PAGES 页保护限制" else ""
        )
    }

    /**
     * Runs the blocking call on the IO dispatcher. Any exception becomes a failed page, and a
     * non-2xx status becomes "HTTP <code>: …", the prefix fetchAll checks for 401 and 403.
     */
    private suspend fun executePage(url: HttpUrl, apiKey: String): PageResult = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/json")
                .also { builder -> applyAuthentication(builder, url, apiKey) }
                .build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@withContext PageResult(
                        success = false,
                        error = "HTTP ${response.code}: ${readError(body)}"
                    )
                }
                // Parse problems come back from parseResponse as success but not recognized, so
                // they end the walk as unrecognized rather than as network errors.
                parseResponse(body).copy(linkHeader = response.header("Link").orEmpty())
            }
        } catch (error: Exception) {
            // An exception without a message falls back to a generic network error text.
            PageResult(success = false, error = error.message ?: "网络异常")
        }
    }

    /**
     * Chooses the key header by a case-insensitive substring of the host, and the first match
     * wins; any host not matched gets a Bearer Authorization header.
     */
    private fun applyAuthentication(builder: Request.Builder, url: HttpUrl, apiKey: String) {
        val host = url.host
        when {
            host.contains("googleapis.com", ignoreCase = true) ->
                builder.header("x-goog-api-key", apiKey)
            host.contains("anthropic.com", ignoreCase = true) -> {
                builder.header("x-api-key", apiKey)
                builder.header("anthropic-version", "2023-06-01")
            }
            host.contains("openai.azure.com", ignoreCase = true) ->
                builder.header("api-key", apiKey)
            else -> builder.header("Authorization", "Bearer $apiKey")
        }
    }

    /**
     * Every branch returns success = true; only recognized tells whether a model list was found,
     * and the error text only describes why not.
     */
    private fun parseResponse(body: String): PageResult {
        if (body.isBlank()) return PageResult(success = true, error = "响应内容为空")
        return try {
            // Only the first JSON value is read. A top-level array is taken as the list itself and
            // has no root, so only a Link header can continue its paging.
            when (val root = JSONTokener(body).nextValue()) {
                is JSONArray -> PageResult(
                    success = true,
                    models = parseModelArray(root),
                    modelDetails = parseModelDetails(root),
                    recognized = true,
                    responseFormat = "array"
                )
                is JSONObject -> parseObjectResponse(root)
                else -> PageResult(success = true, error = "响应不是 JSON 对象或数组")
            }
        } catch (error: Exception) {
            PageResult(success = true, error = "JSON 解析失败：${error.message.orEmpty()}")
        }
    }

    /**
     * Searches the root, result, response and data objects in that order, and in each tries the
     * keys data, models, items and results; the first array found wins. For example,
     * {"data":{"models":[…]}} skips the root's data key because it holds an object, then matches
     * in the data container with format "data.models".
     */
    private fun parseObjectResponse(root: JSONObject): PageResult {
        val containers = mutableListOf<Pair<String, JSONObject>>(
            "root" to root
        )
        root.optJSONObject("result")?.let { containers += "result" to it }
        root.optJSONObject("response")?.let { containers += "response" to it }
        root.optJSONObject("data")?.let { containers += "data" to it }
        for ((containerName, container) in containers) {
            for (arrayKey in listOf("data", "models", "items", "results")) {
                val array = container.optJSONArray(arrayKey)
                if (array != null) {
                    return PageResult(
                        success = true,
                        models = parseModelArray(array),
                        modelDetails = parseModelDetails(array),
                        root = root,
                        responseFormat = if (containerName == "root") arrayKey else "$containerName.$arrayKey",
                        recognized = true
                    )
                }
            }
        }
        // Fall back to objects keyed by model id.
        val modelsObject = root.optJSONObject("models")
        // Only root-level models or items objects are read this way; their keys become names and
        // no details are produced.
        if (modelsObject != null) {
            return PageResult(
                success = true,
                models = parseModelMap(modelsObject),
                root = root,
                responseFormat = "models(object)",
                recognized = true
            )
        }
        val itemsObject = root.optJSONObject("items")
        if (itemsObject != null) {
            return PageResult(
                success = true,
                models = parseModelMap(itemsObject),
                root = root,
                responseFormat = "items(object)",
                recognized = true
            )
        }
        // No list found, but the root is still returned, which fetchEndpoint treats as
        // unrecognized.
        return PageResult(success = true, root = root)
    }

    /**
     * String items are trimmed, object items go through extractModelId, and numbers, nested arrays
     * or objects without an id are skipped; distinct keeps the first occurrence.
     */
    private fun parseModelArray(array: JSONArray): List<String> = buildList {
        for (index in 0 until array.length()) {
            val item = array.opt(index)
            if (item is String) {
                item.trim().takeIf(String::isNotBlank)?.let(::add)
            } else if (item is JSONObject) {
                extractModelId(item)?.let(::add)
            }
        }
    }.distinct()

    /**
     * Details come only from object items, so string items have names but no details. Missing
     * fields read as empty strings, and type and apiFormat are lowercased for later matching.
     */
    private fun parseModelDetails(array: JSONArray): List<DiscoveredModelInfo> = buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            extractModelId(item)?.let { name ->
                val apiEndpoints = mutableListOf<ModelApiEndpoint>()
                item.optJSONArray("api_endpoints")?.let { endpoints ->
                    for (endpointIndex in 0 until endpoints.length()) {
                        val endpoint = endpoints.optJSONObject(endpointIndex) ?: continue
                        apiEndpoints += ModelApiEndpoint(
                            endpoint = endpoint.optString("endpoint").trim(),
                            format = endpoint.optString("format").trim(),
                            note = endpoint.optString("note").trim()
                        )
                    }
                }
                add(
                    DiscoveredModelInfo(
                        name = name,
                        displayName = item.optString("display_name").trim(),
                        type = item.optString("type").trim().lowercase(),
                        apiFormat = item.optString("api_format").trim().lowercase(),
                        apiEndpoint = item.optString("api_endpoint").trim(),
                        apiEndpoints = apiEndpoints.filter { it.endpoint.isNotBlank() },
                        description = item.optString("description").trim(),
                        inputHint = item.optString("input_hint").trim(),
                        tags = parseStringArray(item.optJSONArray("tags"))
                    )
                )
            }
        }
    }.distinctBy { it.name }

    private fun parseStringArray(array: JSONArray?): List<String> = buildList {
        // A missing tags array gives an empty list; numeric items become their text form.
        if (array == null) return@buildList
        for (index in 0 until array.length()) {
            array.optString(index).trim().takeIf(String::isNotBlank)?.let(::add)
        }
    }

    /**
     * Each non-blank trimmed key of the keyed object is taken as a model name.
     */
    private fun parseModelMap(modelMap: JSONObject): List<String> = buildList {
        val keys = modelMap.keys()
        while (keys.hasNext()) {
            keys.next().trim().takeIf(String::isNotBlank)?.let(::add)
        }
    }

    /**
     * Returns the first non-blank identifier field of a model entry.
     */
    private fun extractModelId(model: JSONObject): String? =
        listOf("id", "name", "model", "model_id", "modelId", "slug")
            .firstNotNullOfOrNull { key -> model.optString(key).trim().takeIf(String::isNotBlank) }

    /**
     * Returns the next page URL, or null to stop. Sources are tried in order: the Link header,
     * next URL or cursor fields, token fields, next_page, has_more, and finally total. For
     * example, has_more true with no last_id after models "a" and "b" gives after=b.
     */
    private fun resolveNextPage(
        currentEndpoint: HttpUrl,
        page: PageResult,
        collected: Int
    ): HttpUrl? {
        parseLinkHeader(currentEndpoint, page.linkHeader)?.let { return it }
        val root = page.root ?: return null
        val containers = metadataContainers(root)

        // A same-origin URL is followed as is; a whole number becomes the page parameter; any
        // other value is sent as the cursor parameter.
        findString(containers, "next_url", "nextUrl", "next")?.takeIf { it.isNotBlank() }?.let { next ->
            resolveSameOrigin(currentEndpoint, next)?.let { return it }
            next.toIntOrNull()?.let { page ->
                return currentEndpoint.newBuilder().setQueryParameter("page", page.toString()).build()
            }
            return currentEndpoint.newBuilder().setQueryParameter("cursor", next).build()
        }
        // Each response token field maps to the query name it is sent back under, and the first
        // field present wins.
        for ((responseKey, queryKey) in listOf(
            "nextPageToken" to "pageToken",
            "next_page_token" to "page_token",
            "next_cursor" to "cursor",
            "nextCursor" to "cursor"
        )) {
            findString(containers, responseKey)?.takeIf(String::isNotBlank)?.let { token ->
                return currentEndpoint.newBuilder().setQueryParameter(queryKey, token).build()
            }
        }
        val nextPage = findValue(containers, "next_page", "nextPage")
        // next_page may be a URL or a page number; a JSON null is skipped, and any other value
        // falls through to the later checks.
        if (nextPage != null && nextPage != JSONObject.NULL) {
            val value = nextPage.toString()
            resolveSameOrigin(currentEndpoint, value)?.let { return it }
            value.toIntOrNull()?.let { page ->
                return currentEndpoint.newBuilder().setQueryParameter("page", page.toString()).build()
            }
        }
        // Accepts a JSON boolean or the exact strings "true" or "false"; anything else counts as
        // not true.
        val hasMore = findBoolean(containers, "has_more", "hasMore", "has_next", "hasNext")
        if (hasMore == true) {
            findString(containers, "last_id", "lastId")?.takeIf(String::isNotBlank)?.let { lastId ->
                return currentEndpoint.newBuilder().setQueryParameter("after", lastId).build()
            }
            // Without a last_id, the last model of this page is used as the after cursor.
            page.models.lastOrNull()?.takeIf(String::isNotBlank)?.let { lastId ->
                return currentEndpoint.newBuilder().setQueryParameter("after", lastId).build()
            }
            // The current page comes from the URL, then from the body, then defaults to 1. So a
            // first request with no page information asks for page 2.
            val current = currentEndpoint.queryParameter("page")?.toIntOrNull()
                ?: findInt(containers, "page", "current_page", "currentPage")
                ?: 1
            return currentEndpoint.newBuilder().setQueryParameter("page", (current + 1).toString()).build()
        }
        // Compared with all distinct models collected so far, not with this page alone. For
        // example, total 250 after 100 collected and no page information gives page=2.
        val total = findInt(containers, "total", "total_count", "totalCount")
        if (total != null && collected < total) {
            val current = currentEndpoint.queryParameter("page")?.toIntOrNull()
                ?: findInt(containers, "page", "current_page", "currentPage")
                ?: 1
            return currentEndpoint.newBuilder().setQueryParameter("page", (current + 1).toString()).build()
        }
        return null
    }

    /**
     * Metadata is searched in the root first, then in meta, pagination, page_info and result.
     */
    private fun metadataContainers(root: JSONObject): List<JSONObject> = buildList {
        add(root)
        root.optJSONObject("meta")?.let(::add)
        root.optJSONObject("pagination")?.let(::add)
        root.optJSONObject("page_info")?.let(::add)
        root.optJSONObject("result")?.let(::add)
    }

    private fun findValue(containers: List<JSONObject>, vararg keys: String): Any? {
        for (container in containers) {
            for (key in keys) {
                // Returns from the first container that has the key, even when its value is JSON
                // null, so later containers are not consulted for that key.
                if (container.has(key)) return container.opt(key)
            }
        }
        return null
    }

    /**
     * Rejects blank text and "null", which is how a JSON null prints.
     */
    private fun findString(containers: List<JSONObject>, vararg keys: String): String? =
        findValue(containers, *keys)?.toString()?.takeIf { it.isNotBlank() && it != "null" }

    /**
     * Accepts whole numbers or numeric strings; a value such as 2.0 gives null.
     */
    private fun findInt(containers: List<JSONObject>, vararg keys: String): Int? =
        findValue(containers, *keys)?.toString()?.toIntOrNull()

    private fun findBoolean(containers: List<JSONObject>, vararg keys: String): Boolean? =
        when (val value = findValue(containers, *keys)) {
            is Boolean -> value
            else -> value?.toString()?.toBooleanStrictOrNull()
        }

    /**
     * Takes the first link whose rel is next, with optional quotes and any letter case, only when
     * rel directly follows the semicolon. The URL then passes the same-origin check, and an empty
     * header gives null.
     */
    private fun parseLinkHeader(currentEndpoint: HttpUrl, linkHeader: String): HttpUrl? {
        val next = Regex("""<([^>]+)>;\s*rel=\"?next\"?""", RegexOption.IGNORE_CASE)
            .find(linkHeader)
            ?.groupValues
            ?.getOrNull(1)
            ?: return null
        return resolveSameOrigin(currentEndpoint, next)
    }

    /**
     * Only absolute URLs on the same host, paths starting with "/" and relative paths with a query
     * are followed, so the API key goes only to the host that was asked, on the scheme that was
     * asked (a proxy may report another). The port is not compared. Bare relative values return
     * null.
     */
    private fun resolveSameOrigin(current: HttpUrl, value: String): HttpUrl? {
        val parsed = when {
            value.startsWith("/") -> current.resolve(value)
            value.contains("://") -> value.toHttpUrlOrNull()
            // A query-only value such as "?page=3" resolves against the current path.
            value.contains('?') -> current.resolve(value)
            else -> null
        } ?: return null
        // For example, an absolute http URL on the same host is accepted but rewritten below to
        // the current request's scheme.
        if (parsed.host != current.host) return null
        return parsed.newBuilder().scheme(current.scheme).build()
    }

    /**
     * Builds candidates in priority order. For base ".../v1" with type "image" the order is
     * v1/skills/models?type=image, then v1/models?limit=1000, then v1/models. A bare host with no
     * type gives models with limit, models, v1/models with limit, then v1/models.
     */
    private fun buildEndpointCandidates(rawBaseUrl: String, modelType: String?): List<HttpUrl> {
        // The trailing slash is removed so the last path segment is the real one, not empty.
        val normalized = rawBaseUrl.trim().trimEnd('/')
        val base = normalized.toHttpUrlOrNull() ?: return emptyList()
        val candidates = linkedSetOf<HttpUrl>()
        val requestedType = modelType?.trim()?.lowercase()?.takeIf { it in MODEL_TYPES }
        val pathSegments = base.pathSegments
        val lastSegment = pathSegments.lastOrNull().orEmpty().lowercase()
        // A version suffix is a final segment such as v1 or v2beta, or a path ending in api/v3;
        // with one present, no extra v1 variant is added.
        val hasVersionSuffix = lastSegment.matches(Regex("v\\d+(beta)?")) ||
            pathSegments.takeLast(2).joinToString("/").lowercase() == "api/v3"
        // The limited variant goes in before the plain one, so a server that rejects limit is
        // still tried without it; the linked set drops duplicates.
        fun addEndpoint(url: HttpUrl, applyDefaultLimit: Boolean = true) {
            if (applyDefaultLimit && url.queryParameter("limit") == null) {
                candidates += url.newBuilder()
                    .setQueryParameter("limit", REQUESTED_PAGE_SIZE.toString())
                    .build()
            }
            candidates += url
        }
        // Skills endpoints come first, but only when a valid type was requested and the base does
        // not already end in models.
        if (requestedType != null && lastSegment != "models") {
            addEndpoint(
                base.newBuilder()
                    .addPathSegments("skills/models")
                    .setQueryParameter("type", requestedType)
                    .build(),
                applyDefaultLimit = false
            )
            if (!hasVersionSuffix) {
                addEndpoint(
                    base.newBuilder()
                        .addPathSegments("v1/skills/models")
                        .setQueryParameter("type", requestedType)
                        .build(),
                    applyDefaultLimit = false
                )
            }
        }
        when {
            // A base already ending in models is used as given, plus its limit variant.
            lastSegment == "models" -> addEndpoint(base)
            // Without a version suffix, the /v1 path is tried as well.
            else -> {
                addEndpoint(base.newBuilder().addPathSegment("models").build())
                if (!hasVersionSuffix) {
                    addEndpoint(base.newBuilder().addPathSegments("v1/models").build())
                }
            }
        }
        return candidates.toList()
    }

    /**
     * Prefers error.message, then the error value as text, then a top-level message, then the raw
     * body; every result is cut to 180 characters.
     */
    private fun readError(body: String): String {
        if (body.isBlank()) return "空响应"
        return try {
            val json = JSONObject(body)
            val error = json.opt("error")
            when (error) {
                is JSONObject -> error.optString("message").ifBlank { error.toString() }
                // opt returns null when the error key is absent.
                null -> json.optString("message").ifBlank { body.take(180) }
                else -> error.toString()
            }.take(180)
        } catch (e: Exception) {
            // A body that is not a JSON object, including a top-level array, is shown with runs of
            // whitespace collapsed to single spaces.
            body.replace(Regex("\\s+"), " ").take(180)
        }
    }

    /**
     * success reflects only the HTTP exchange, and recognized reflects whether a model list was
     * found. root is kept for paging fields in the body, and linkHeader is filled in after
     * parsing.
     */
    private data class PageResult(
        val success: Boolean,
        val recognized: Boolean = false,
        val models: List<String> = emptyList(),
        val modelDetails: List<DiscoveredModelInfo> = emptyList(),
        val root: JSONObject? = null,
        val responseFormat: String = "",
        val linkHeader: String = "",
        val error: String = ""
    )
}
