/*
 * Signs one account in on the StubBackendRule's in-process backend before each test, then drives
 * tasks through VideoGenerationProtocol and UnifiedAppApi with no UI in between. The shared config
 * and the shot helper build most requests, so the tests differ mainly in the ratio, duration or
 * config they pass. Several tests poll twice before reading a result, because the backend answers
 * pending to the first poll and completed to the second, as the first test asserts. One test swaps
 * in a custom config aimed at the backend's upstream path, to cover the protocol's direct route.
 */
package com.calsatec.video

import com.calsatec.data.AppAccountApi
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RemoteVideoModels
import com.calsatec.data.UnifiedAppApi
import com.calsatec.data.VideoGenerationProtocol
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.StoryboardShot
import com.calsatec.testing.StubBackendRule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The video tab's server path (F1–F3) through VideoGenerationProtocol and UnifiedAppApi against the
 * backend stand-in: a server-managed model submits to /api/v1/tasks, polls, and its result lands in
 * the cloud video library.
 */
@RunWith(RobolectricTestRunner::class)
class VideoTasksTest {
    @get:Rule val stub = StubBackendRule()
    private lateinit var prefs: PreferencesManager
    /**
     * A hand-built config with only id, name and serverManaged set; the tests use it without
     * calling RemoteVideoModels.refresh, while the first test shadows it with the config the
     * backend lists.
     */
    private val config = MotionApiConfig(id = "stub-video", name = "Stub Video", serverManaged = true)

    /**
     * Every call in the tests passes this same prefs after the login, so they all act as this one
     * account.
     */
    @Before
    fun signIn() {
        stub.backend.createAccount("user@example.com", "password123", "测试用户")
        prefs = PreferencesManager(stub.app)
        runBlocking { AppAccountApi.login(prefs, "user@example.com", "password123").getOrThrow() }
    }

    /**
     * Defaults to 16:9, 720p and 5 seconds; only the refused-ratio test overrides the ratio, with
     * 21:9.
     */
    private fun shot(ratio: String = "16:9") =
        StoryboardShot(id = "s1", visualPrompt = "海边日落", ratio = ratio, resolution = "720p", durationSeconds = 5)

    @Test
    fun quickVideoSubmitsPollsAndDownloadsTheClip() = runBlocking {
        RemoteVideoModels.refresh(prefs)
        // single throws unless refresh stored exactly one stub-video config, so a missing or
        // duplicated model fails here.
        val config = prefs.getMotionApiConfigs().single { it.id == "stub-video" }
        assertTrue(config.serverManaged)
        assertEquals(listOf("16:9", "9:16", "1:1"), config.builtInVideoRatios)
        val submitted = VideoGenerationProtocol.submit(prefs, config, shot(), emptyList())
        // The submit error is the assertion message, so a refused submit shows its reason in the
        // test report.
        assertTrue(submitted.error, submitted.success)

        // Two polls reach completed with no waiting, because the backend answers pending first.
        val first = VideoGenerationProtocol.pollOnce(prefs, config, submitted.taskId, submitted.pollUrl)
        assertEquals("pending", first.state)
        val done = VideoGenerationProtocol.pollOnce(prefs, config, submitted.taskId, submitted.pollUrl)
        assertEquals("completed", done.state)
        // The client's task id carries a huiyu-task: prefix that the output URL drops, giving
        // .../tasks/<bare id>/output.
        assertTrue(done.videoUrl.endsWith("/api/v1/tasks/${submitted.taskId.removePrefix("huiyu-task:")}/output"))

        val file = File(stub.app.cacheDir, "clip.mp4")
        UnifiedAppApi.downloadTaskOutput(prefs, submitted.taskId, file).getOrThrow()
        // Bytes 4 to 7 of an MP4 file hold the ftyp box type, so this proves a video arrived
        // rather than an error body.
        assertEquals("ftyp", String(file.readBytes().copyOfRange(4, 8)))
    }

    @Test
    fun historyRenamesAndDeletesTasksAndALibraryKeepsTheResult() = runBlocking {
        val taskId = VideoGenerationProtocol.submit(prefs, config, shot(), emptyList()).taskId
        // Two polls, as in the first test, bring the task to completed before it is renamed and
        // added to a library.
        repeat(2) { VideoGenerationProtocol.pollOnce(prefs, config, taskId, "") }
        UnifiedAppApi.renameTask(prefs, taskId, "日落").getOrThrow()

        val seriesId = UnifiedAppApi.createVideoSeries(prefs, "我的系列").getOrThrow().getString("id")
        val episodeId = UnifiedAppApi.createVideoEpisode(prefs, seriesId, "第1集").getOrThrow().getString("id")
        // The blank name leaves the entry's name to the server, which, as asserted below, takes
        // the task's name 日落.
        UnifiedAppApi.addVideoTaskToLibrary(prefs, taskId, seriesId, episodeId, "").getOrThrow()
        // The task is deleted before the library is read, so the entry found below must outlive
        // its task.
        UnifiedAppApi.deleteTask(prefs, taskId).getOrThrow()

        val entry = UnifiedAppApi.listVideoLibrary(prefs).getOrThrow().series.single().episodes.single().entries.single()
        assertEquals("日落", entry.name)
        UnifiedAppApi.renameVideoEntry(prefs, entry.id, "日落（终版）").getOrThrow()
        val file = File(stub.app.cacheDir, "entry.mp4")
        UnifiedAppApi.downloadVideoEntry(prefs, entry, file).getOrThrow()
        assertEquals("ftyp", String(file.readBytes().copyOfRange(4, 8)))

        UnifiedAppApi.deleteVideoSeries(prefs, seriesId).getOrThrow()
        assertTrue(UnifiedAppApi.listVideoLibrary(prefs).getOrThrow().series.isEmpty())
        // task returns a Result; after the deletion above, the lookup of the task fails.
        assertTrue(UnifiedAppApi.task(prefs, taskId).isFailure)
    }

    @Test
    fun anUnsupportedRatioIsRefusedBeforeATaskIsCreated() = runBlocking {
        val result = VideoGenerationProtocol.submit(prefs, config, shot(ratio = "21:9"), emptyList())
        assertFalse(result.success)
        // Only the prefix is checked, so any text after the named ratio may change without
        // breaking the test.
        assertTrue(result.error, result.error.startsWith("当前模型不支持比例 21:9"))
    }

    @Test
    fun aCancelledTaskPollsAsFailed() = runBlocking {
        val taskId = VideoGenerationProtocol.submit(prefs, config, shot(), emptyList()).taskId
        // cancelTask returns a Boolean, not a Result; the next poll reads the cancelled task as
        // failed, with no pending first.
        assertTrue(UnifiedAppApi.cancelTask(prefs, taskId))
        assertEquals("failed", VideoGenerationProtocol.pollOnce(prefs, config, taskId, "").state)
    }

    @Test
    fun theTokenEstimateFollowsTheModelPriceAndRefusesAnInvalidDuration() = runBlocking {
        val estimate = UnifiedAppApi.estimateVideoTokens(prefs, "stub-video", "9:16", "1080p", 10, emptyList()).getOrThrow()
        // The third argument is the delta, 0.0, so the estimate must be exactly 20 credits.
        assertEquals(20.0, estimate.estimatedCredits, 0.0)
        // For 9:16 the summary writes the 1080p frame portrait: 1080 wide and 1920 high.
        assertEquals("10秒 · 约 1080×1920", estimate.parameterSummary())
        // 40 seconds is refused, and the message travels as the failed Result's exception message.
        val refused = UnifiedAppApi.estimateVideoTokens(prefs, "stub-video", "9:16", "1080p", 40, emptyList())
        assertEquals("请先选择模型和有效的视频时长", refused.exceptionOrNull()?.message)
    }

    @Test
    fun aCustomConfigSubmitsToTheUpstreamAndPollsItsVideosGenerations() = runBlocking {
        // With its own base URL, key and model, and no serverManaged flag set, this config sends
        // the protocol to the backend's /upstream/v1 path.
        val custom = MotionApiConfig(
            id = "c1", baseUrl = stub.servers.backendUrl() + "/upstream/v1", apiKey = "sk-test",
            provider = "generic", selectedModel = "any-video-model",
        )
        val logs = mutableListOf<String>()
        // The lambda collects the protocol's log lines, which join the error in the failure
        // message.
        val submitted = VideoGenerationProtocol.submit(prefs, custom, shot(), emptyList(), { logs += it })
        assertTrue(submitted.error + logs, submitted.success)
        // The first candidate endpoint answers: with blank literals in classifyFailure every failure
        // reads as "quota", so the protocol never moves on to videos/generations.
        assertTrue(submitted.endpoint, submitted.endpoint.endsWith("/upstream/v1/media/generate"))

        // This id has no huiyu-task: prefix; the poll goes to the pollUrl the submit returned.
        assertEquals("pending", VideoGenerationProtocol.pollOnce(prefs, custom, submitted.taskId, submitted.pollUrl).state)
        val done = VideoGenerationProtocol.pollOnce(prefs, custom, submitted.taskId, submitted.pollUrl)
        assertEquals("completed", done.state)
        // The second poll completes and points at the content URL keyed by the same task id.
        assertTrue(done.videoUrl.endsWith("/videos/generations/${submitted.taskId}/content"))
    }
}
