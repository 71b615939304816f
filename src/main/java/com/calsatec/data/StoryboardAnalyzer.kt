/*
 * Turns a script into a list of storyboard shots, either by asking a chat model for a JSON shot
 * list or by splitting the script locally. analyze builds the prompt and posts it over OkHttp on
 * the IO dispatcher. extractText pulls the reply text from either a responses-style or a
 * chat-completions-style body, and parseAnalysis maps each shot object to a StoryboardShot. It
 * then calls restoreMissingDialogues to put back script dialogue the model left out.
 * fromOriginalScript needs no model and splits by bracketed headers, blank-line paragraphs or
 * sentence ends. Failures inside analyze come back as an empty analysis carrying a warning instead
 * of an exception.
 */
package com.calsatec.data

import com.calsatec.model.ApiConfig
import com.calsatec.model.StoryboardShot
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state between calls, so each analysis builds its own HTTP client and request from the
 * arguments it is given.
 */
object StoryboardAnalyzer {
    /**
     * One parsed "speaker: words" line. raw is rebuilt with a full-width colon, so it can differ
     * from the source line when that used an ASCII colon or extra spaces.
     */
    private data class ScriptDialogue(
        val speaker: String,
        val words: String,
        val raw: String
    )

    /**
     * The blank-prompt check runs before the model check, so a call with neither reports the
     * prompt warning. The work runs on Dispatchers.IO because execute() blocks the calling thread.
     */
    suspend fun analyze(
        script: String,
        api: ApiConfig?,
        ratio: String,
        resolution: String,
        customPrompt: String = "",
        projectContext: String = "",
        assetContext: String = ""
    ): StoryboardAnalysis = withContext(Dispatchers.IO) {
        if (customPrompt.isBlank()) {
            return@withContext StoryboardAnalysis("", emptyList(), warning = "请选择并填写分析提示词")
        }
        if (api == null || api.selectedModel.isBlank()) {
            return@withContext StoryboardAnalysis("", emptyList(), warning = "未配置可用的对话模型")
        }
        try {
            val prompt = buildPrompt(customPrompt, script, ratio, resolution, projectContext, assetContext)
            val body = JSONObject()
            // A protocol of "responses", in any case, sends the prompt as the input field. Any
            // other value, blank included, sends a single user chat message.
            if (api.protocol.equals("responses", ignoreCase = true)) {
                body.put("model", api.selectedModel)
                body.put("input", prompt)
            } else {
                body.put("model", api.selectedModel)
                body.put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
            }
            val path = if (api.protocol.equals("responses", ignoreCase = true)) "responses" else "chat/completions"
            // Allows 180 seconds for reading, so long model generations are not cut off.
            val client = OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(180, TimeUnit.SECONDS).build()
            // Trailing slashes are trimmed first, so a baseUrl ending in "/v1/" still yields
            // ".../v1/chat/completions" with exactly one slash.
            val request = Request.Builder().url(api.baseUrl.trimEnd('/') + "/" + path)
                .header("Authorization", "Bearer ${api.apiKey}")
                .header("Content-Type", "application/json")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // use closes the response even when the block returns early from withContext or
            // throws.
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@withContext StoryboardAnalysis("", emptyList(), warning = "AI分析失败 HTTP ${response.code}")
                }
                // A body that is not JSON makes the JSONObject constructor throw, and the catch
                // below turns that into the exception warning.
                val content = extractText(JSONObject(raw))
                // A null from parseAnalysis, meaning no usable JSON or no usable shots, becomes
                // the format warning.
                parseAnalysis(content, script, ratio, resolution)
                    ?: StoryboardAnalysis("", emptyList(), warning = "AI返回格式无法解析，请调整分析提示词后重试")
            }
        } catch (e: Exception) {
            // An exception with no message still yields a readable warning through the fixed
            // fallback text.
            StoryboardAnalysis("", emptyList(), warning = "AI分析异常：${e.message ?: "未知错误"}")
        }
    }

    /**
     * If the script placeholder does not appear, the script is appended after the prompt. The
     * role, scene and prop placeholders all receive the same assetContext.
     */
    private fun buildPrompt(
        customPrompt: String,
        script: String,
        ratio: String,
        resolution: String,
        projectContext: String,
        assetContext: String
    ) = """
            ${
                customPrompt
                    .replace("{剧本内容}", script)
                    .replace("{项目设定}", projectContext)
                    .replace("{角色素材}", assetContext)
                    .replace("{场景素材}", assetContext)
                    .replace("{道具素材}", assetContext)
                    .let { if (customPrompt.contains("{剧本内容}")) it else "$it\n\n剧本内容：\n$script" }
            }

            输出协议（仅用于让应用读取结果，不限制你的分析方法）：
            只输出严格 JSON，不使用 Markdown，不输出解释。
            画面比例：$ratio；项目清晰度：$resolution。
            根结构：{"episode_title":"标题","shots":[...]}
            每个 shots 项可包含：shot_number、title、duration_seconds、shot_size、camera、composition、visual_prompt、action、emotion、subtitle、dialogue、narration、audio_cues、bgm、transition、editing_pace、first_frame_prompt、scene、location、time_of_day、camera_angle、lighting、entry_state、exit_state、continuity_notes。
            audio_cues 必须是字符串数组，其他没有内容的字段可省略或返回空值。
        """.trimIndent()

    /**
     * Tries three reply shapes in a fixed order: top-level output_text, then the first choice's
     * message content, then the first non-blank text found in output[i].content[j]. When none
     * matches it returns an empty string, and parseAnalysis then finds no brace and returns null.
     */
    private fun extractText(json: JSONObject): String {
        json.optString("output_text").takeIf { it.isNotBlank() }?.let { return it }
        json.optJSONArray("choices")?.optJSONObject(0)
            ?.optJSONObject("message")?.optString("content")
            ?.takeIf { it.isNotBlank() }?.let { return it }
        val output = json.optJSONArray("output") ?: return ""
        for (i in 0 until output.length()) {
            val content = output.optJSONObject(i)?.optJSONArray("content") ?: continue
            for (j in 0 until content.length()) {
                content.optJSONObject(j)?.optString("text")?.takeIf { it.isNotBlank() }?.let { return it }
            }
        }
        return ""
    }

    private fun parseAnalysis(text: String, script: String, ratio: String, resolution: String): StoryboardAnalysis? {
        // Strips a leading ``` or ```json fence and a trailing fence. Taking the text from the
        // first { to the last } then drops any prose around it, so "Here:\n{...}\nDone" parses as
        // just the braces.
        val cleaned = text.replace(Regex("^```(?:json)?\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("\\s*```$"), "").trim()
        val start = cleaned.indexOf('{')
        val end = cleaned.lastIndexOf('}')
        // end <= start covers both a missing closing brace and one that appears only before the
        // first opening brace.
        if (start < 0 || end <= start) return null
        val root = runCatching { JSONObject(cleaned.substring(start, end + 1)) }.getOrNull() ?: return null
        val array = root.optJSONArray("shots") ?: return null
        val shots = buildList {
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                // An item without visual_prompt may still supply its image description under the
                // key "prompt".
                val prompt = o.optString("visual_prompt").ifBlank { o.optString("prompt") }
                // Items whose six main text fields are all blank are skipped. Because size counts
                // only kept shots, a skipped item takes no default number.
                if (listOf(prompt, o.optString("title"), o.optString("scene"), o.optString("action"), o.optString("dialogue"), o.optString("narration")).all { it.isBlank() }) continue
                val cues = mutableListOf<String>()
                val cueArray = o.optJSONArray("audio_cues")
                if (cueArray != null) for (j in 0 until cueArray.length()) cueArray.optString(j).takeIf { it.isNotBlank() }?.let(cues::add)
                // Uses the first positive number among the four keys, else the shot's position
                // among kept shots: the third kept shot with no number gets 3. Duplicate numbers
                // are kept, and the stable sort below leaves them in array order.
                val order = o.optPositiveInt("shot_number", "shot_no", "number", "order") ?: (size + 1)
                // Missing keys read as empty strings. Duration takes the first positive of
                // duration_seconds, duration or seconds, defaults to 5 and is clamped to 2..999.
                add(StoryboardShot(
                    id = UUID.randomUUID().toString(),
                    order = (order - 1).coerceAtLeast(0),
                    sourceShotNumber = order,
                    title = o.optString("title").ifBlank { "分镜${size + 1}" },
                    scene = o.optString("scene"),
                    location = o.optString("location"),
                    timeOfDay = o.optString("time_of_day"),
                    visualPrompt = prompt,
                    shotSize = o.optString("shot_size"),
                    cameraAngle = o.optString("camera_angle"),
                    camera = o.optString("camera"),
                    composition = o.optString("composition"),
                    action = o.optString("action"),
                    emotion = o.optString("emotion"),
                    lighting = o.optString("lighting"),
                    entryState = o.optString("entry_state"),
                    exitState = o.optString("exit_state"),
                    continuityNotes = o.optString("continuity_notes"),
                    dialogue = o.optString("dialogue"),
                    narration = o.optString("narration"),
                    subtitle = o.optString("subtitle"),
                    audioCues = cues,
                    bgmCue = o.optString("bgm"),
                    transition = o.optString("transition"),
                    editingPace = o.optString("editing_pace"),
                    firstFramePrompt = o.optString("first_frame_prompt"),
                    durationSeconds = (o.optPositiveInt("duration_seconds", "duration", "seconds") ?: 5).coerceIn(2, 999),
                    ratio = ratio,
                    resolution = resolution
                ))
            }
        }
        // An empty list returns null, so the caller reports the format warning rather than showing
        // an empty storyboard.
        if (shots.isEmpty()) return null
        // Shots are sorted by the model's numbers, then renumbered from 0, so numbers 1, 3, 7
        // become orders 0, 1, 2. sourceShotNumber keeps 1, 3, 7.
        val restoredShots = restoreMissingDialogues(shots.sortedBy { it.order }, script)
            .mapIndexed { index, shot -> shot.copy(order = index) }
        return StoryboardAnalysis(root.optString("episode_title").ifBlank { "第1集" }, restoredShots)
    }

    /**
     * org.json's optInt gives the default 0 for missing or non-numeric values, so zero, negative
     * and unusable values all fall through to the next key. {"shot_number":0,"shot_no":4} yields
     * 4.
     */
    private fun JSONObject.optPositiveInt(vararg names: String): Int? =
        names.firstNotNullOfOrNull { name -> optInt(name, 0).takeIf { it > 0 } }

    private fun fallback(script: String, ratio: String, resolution: String, warning: String): StoryboardAnalysis =
        fromOriginalScript(script, ratio, resolution).copy(usedLocalFallback = true, warning = warning)

    /**
     * Splits the script into shots without a model. Shot lengths follow the size of each chunk.
     */
    fun fromOriginalScript(script: String, ratio: String, resolution: String): StoryboardAnalysis {
        val cleaned = script.replace("\r\n", "\n").trim()
        // Only the first 《…》 title at the start of a line is taken, and it is cut out of the body
        // so it never becomes a shot.
        val episodeMatch = Regex("^\\s*《([^》]+)》", RegexOption.MULTILINE).find(cleaned)
        val episodeTitle = episodeMatch?.groupValues?.getOrNull(1)?.trim().orEmpty().ifBlank { "第1集" }
        val bodyText = if (episodeMatch == null) cleaned else cleaned.removeRange(episodeMatch.range).trim()

        val titledChunks = mutableListOf<Pair<String, List<String>>>()
        val explicitHeader = Regex("^\\s*【([^】]+)】\\s*$")
        // One line consisting of nothing but 【…】 switches the whole body to header mode, and
        // blank-line paragraphs are then ignored.
        val hasExplicitHeaders = bodyText.lines().any { explicitHeader.matches(it) }
        if (hasExplicitHeaders) {
            var title = ""
            val buffer = mutableListOf<String>()
            // Lines before the first header form a chunk with an empty title. A header with no
            // content lines produces no chunk, and blank lines are dropped.
            fun flush() {
                val lines = buffer.map { it.trim() }.filter { it.isNotBlank() }
                if (lines.isNotEmpty()) titledChunks += title to lines
                buffer.clear()
            }
            bodyText.lines().forEach { line ->
                val match = explicitHeader.matchEntire(line)
                if (match != null) { flush(); title = match.groupValues[1].trim() } else buffer += line
            }
            flush()
        } else {
            // Each blank-line-separated paragraph becomes one untitled chunk, with its lines kept
            // for dialogue parsing.
            Regex("\\n\\s*\\n+").split(bodyText).map { it.trim() }.filter { it.isNotBlank() }.forEach {
                titledChunks += "" to it.lines()
            }
        }

        // Without headers or paragraphs, fall back to one shot per sentence
        val chunks = titledChunks.ifEmpty {
            // The lookbehind splits after each sentence-ending mark and keeps the mark. This runs
            // only when no chunk was built, for example when the headers had no content under
            // them.
            Regex("(?<=[。！？!?])").split(bodyText.trim()).map { it.trim() }.filter { it.isNotBlank() }.map { "" to listOf(it) }
        }
        val shots = chunks.mapIndexed { index, (explicitTitle, lines) ->
            val rawDialogues = mutableListOf<String>()
            val narrationDialogues = mutableListOf<String>()
            val action = mutableListOf<String>()
            // Lines that don't parse as dialogue go to action. Lines spoken by 旁白, with or without
            // the （旁白） suffix, go to narration. All other dialogue keeps its rebuilt raw form.
            val parsedLines = lines.map { line -> line to parseDialogueLine(line) }
            parsedLines.forEach { (line, dialogue) ->
                if (dialogue == null) {
                    action += line
                } else if (dialogue.speaker.removeSuffix("（旁白）").trim() == "旁白") {
                    narrationDialogues += dialogue.words
                } else {
                    rawDialogues += dialogue.raw
                }
            }
            val original = lines.joinToString("\n").trim()
            // When every line is dialogue, visualPrompt falls back to the whole chunk. Duration is
            // chars/24 + 2, clamped to 2..15: 100 characters gives 6 seconds and 400 gives 15.
            StoryboardShot(
                id = UUID.randomUUID().toString(),
                order = index,
                sourceShotNumber = index + 1,
                title = explicitTitle.ifBlank { "原剧本分镜${index + 1}" },
                scene = explicitTitle.ifBlank { "按原剧本" },
                visualPrompt = action.joinToString("\n").trim().ifBlank { original },
                dialogue = rawDialogues.joinToString("\n"),
                narration = narrationDialogues.joinToString("\n"),
                durationSeconds = (original.length / 24 + 2).coerceIn(2, 15),
                ratio = ratio,
                resolution = resolution
            )
        }.ifEmpty {
            // Reached only when no chunk exists, for example when the body is blank. It yields one
            // shot holding the whole cleaned script.
            listOf(StoryboardShot(
                id = UUID.randomUUID().toString(),
                order = 0,
                sourceShotNumber = 1,
                title = "原剧本分镜1",
                scene = "按原剧本",
                visualPrompt = cleaned,
                ratio = ratio,
                resolution = resolution
            ))
        }
        return StoryboardAnalysis(episodeTitle, shots)
    }

    /**
     * The speaker is 1 to 20 characters with no colon, followed by an ASCII or full-width colon.
     * "A: hi" gives speaker "A", words "hi" and raw "A：hi". Any line with a colon early enough
     * matches, so "10:30 dawn" reads as speaker "10".
     */
    private fun parseDialogueLine(line: String): ScriptDialogue? {
        val regex = Regex("^\\s*([^：:\\n]{1,20})\\s*[：:]\\s*(.+?)\\s*$")
        val parts = regex.find(line) ?: return null
        val speaker = parts.groupValues[1].trim()
        val words = parts.groupValues[2].trim()
        if (speaker.isBlank() || words.isBlank()) return null
        return ScriptDialogue(speaker, words, "$speaker：$words")
    }

    /**
     * Narrator lines are parsed too, so a narrator line the model dropped is restored into the
     * dialogue field.
     */
    private fun extractScriptDialogues(script: String): List<ScriptDialogue> =
        script.lines().map { it.trim() }.filter { it.isNotBlank() }.mapNotNull(::parseDialogueLine)

    // Puts script dialogue lines the model dropped back into shots, preferring a shot that mentions the speaker
    private fun restoreMissingDialogues(shots: List<StoryboardShot>, script: String): List<StoryboardShot> {
        // Without any dialogue lines in the script, the shots are returned unchanged.
        val scriptDialogues = extractScriptDialogues(script)
        if (scriptDialogues.isEmpty()) return shots
        val restored = shots.toMutableList()
        val generatedText = restored.joinToString("\n") { it.dialogue + "\n" + it.narration }
        // A script line counts as present if either its full line or just its words appear in the
        // generated dialogue or narration, ignoring case.
        val missingDialogues = scriptDialogues.filterNot { dialogue ->
            generatedText.contains(dialogue.raw, ignoreCase = true) ||
                generatedText.contains(dialogue.words, ignoreCase = true)
        }
        // fallbackStart moves past each shot just filled, so unplaced lines spread forward: with
        // three shots that have no dialogue, two missing lines from unmentioned speakers land in
        // shots 0 and 1.
        var fallbackStart = 0
        // Targets, in order: the first dialogue-free shot whose title, scene or prompt mentions
        // the speaker; the first dialogue-free shot from fallbackStart on; any dialogue-free shot;
        // and finally the last shot, which gets the line appended.
        missingDialogues.forEach { dialogue ->
            val targetIndex = restored.indices.firstOrNull { index ->
                val shot = restored[index]
                shot.dialogue.isBlank() && listOf(shot.title, shot.scene, shot.visualPrompt)
                    .any { it.contains(dialogue.speaker, ignoreCase = true) }
            } ?: restored.indices.drop(fallbackStart).firstOrNull { index ->
                restored[index].dialogue.isBlank()
            } ?: restored.indices.firstOrNull { index -> restored[index].dialogue.isBlank() }
                ?: restored.lastIndex
            // targetIndex is negative only when there are no shots, since lastIndex is then -1.
            if (targetIndex < 0) return@forEach
            val shot = restored[targetIndex]
            restored[targetIndex] = shot.copy(
                dialogue = if (shot.dialogue.isBlank()) dialogue.raw else "${shot.dialogue.trim()}\n${dialogue.raw}"
            )
            fallbackStart = (targetIndex + 1).coerceAtMost(restored.size)
        }
        return restored
    }
}
