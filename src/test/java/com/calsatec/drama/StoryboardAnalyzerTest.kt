/*
 * Checks StoryboardAnalyzer's two ways of turning a script into shots. The first is a chat-model
 * analysis sent to the backend rule's server. The second is a local split of the original script
 * at bracketed scene headers. On the chat path, a missing prompt, a missing config and a failed
 * request all come back in the warning field; the test reads them as values rather than catching
 * anything.
 */
package com.calsatec.drama

import com.calsatec.data.StoryboardAnalyzer
import com.calsatec.model.ApiConfig
import com.calsatec.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoryboardAnalyzerTest {
    @get:Rule
    val stub = StubBackendRule()

    private val script = "《雨夜》\n林夏推门走进雨里。\n林夏：你还在等我吗？\n\n远处传来雷声。"

    /**
     * Builds a config whose base URL is the backend server plus a path. trimEnd('/') stops the
     * join from doubling the slash, and passing another path lets a test reach a route that
     * answers 404.
     */
    private fun api(path: String = "/drama-chat") =
        ApiConfig(id = "a", baseUrl = stub.servers.backendUrl().trimEnd('/') + path, apiKey = "sk-test", selectedModel = "gpt-test")

    @Test
    fun chatAnalysisBecomesOrderedShots() {
        val analysis = runBlocking { StoryboardAnalyzer.analyze(script, api(), "9:16", "720p", customPrompt = "把剧本拆成镜头") }

        // An empty warning marks a successful analysis. The episode title is the text inside 《》 on
        // the script's first line.
        assertEquals("", analysis.warning)
        assertEquals("雨夜", analysis.episodeTitle)
        assertEquals(listOf("林夏推门走进雨里。", "林夏说话的近景", "远处传来雷声。"), analysis.shots.map { it.visualPrompt })
        // order counts from zero while sourceShotNumber counts from one, so three shots give 0, 1,
        // 2 and 1, 2, 3.
        assertEquals(listOf(0, 1, 2), analysis.shots.map { it.order })
        assertEquals(listOf(1, 2, 3), analysis.shots.map { it.sourceShotNumber })
        assertTrue(analysis.shots[1].dialogue.contains("你还在等我吗"))
        assertTrue(analysis.shots.all { it.ratio == "9:16" && it.resolution == "720p" })
        // A prompt with another placeholder but not the script's still gets the script.
        val withSetting = runBlocking { StoryboardAnalyzer.analyze(script, api(), "9:16", "720p", customPrompt = "按{项目设定}拆成镜头", projectContext = "都市") }
        assertEquals(analysis.shots.map { it.visualPrompt }, withSetting.shots.map { it.visualPrompt })
    }

    @Test
    fun missingPromptAndFailedRequestsComeBackAsWarnings() = runBlocking {
        // With no customPrompt the analysis returns only a warning. A null config gives a
        // different warning, even when a prompt is given.
        assertEquals("请选择并填写分析提示词", StoryboardAnalyzer.analyze(script, api(), "9:16", "720p").warning)
        assertEquals("未配置可用的对话模型", StoryboardAnalyzer.analyze(script, null, "9:16", "720p", customPrompt = "拆分").warning)
        val failed = StoryboardAnalyzer.analyze(script, api("/drama-chat/missing"), "9:16", "720p", customPrompt = "拆分")
        // The failed request's HTTP status is carried in the warning, and no shots are returned.
        assertEquals("AI分析失败 HTTP 404", failed.warning)
        assertTrue(failed.shots.isEmpty())
    }

    @Test
    fun originalScriptSplitsAtHeadersAndKeepsDialogueAndNarrationApart() {
        val analysis = StoryboardAnalyzer.fromOriginalScript(
            "《雨夜》\n【门口】\n林夏推门。\n林夏：走吧\n【街角】\n旁白：雨停了", "16:9", "1080p"
        )
        assertEquals("雨夜", analysis.episodeTitle)
        // Each 【】 header starts a shot and becomes its title. A "name：line" goes to dialogue. A 旁白
        // line keeps its full text in the visual prompt, and only the part after the colon goes to
        // narration.
        assertEquals(listOf("门口", "街角"), analysis.shots.map { it.title })
        assertEquals(listOf("林夏推门。", "旁白：雨停了"), analysis.shots.map { it.visualPrompt })
        assertEquals(listOf("林夏：走吧", ""), analysis.shots.map { it.dialogue })
        assertEquals(listOf("", "雨停了"), analysis.shots.map { it.narration })
    }
}
