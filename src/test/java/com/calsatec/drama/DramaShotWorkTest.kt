/*
 * Drives the drama workspace's storyboard and dubbing stages through the Compose UI after a
 * signed-in launch. Each test seeds the project straight into the repository, clicks and types by
 * visible label, then checks the stored result. Each stored change is awaited with waitUntil
 * before the plain asserts read the rest of the data. The last test skips the UI and calls
 * ExportProgressRelay directly to check how mix progress lands in the episode's export progress.
 */
package com.calsatec.drama

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.calsatec.data.ExportProgressRelay
import com.calsatec.data.PreferencesManager
import com.calsatec.data.ShortDramaAudioWorker
import com.calsatec.data.VideoBatchExecutor
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.ShotLipSyncMode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launchSignedIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The workspace's 分镜 stage (project defaults, the batch queue, a shot's editor, duration and
 * name) and the 配音 stage's added lines and lip sync, through the app.
 */
@Config(qualifiers = "w360dp-h1600dp-xxhdpi")
@RunWith(RobolectricTestRunner::class)
class DramaShotWorkTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    /**
     * outerRule(stub).around(compose) starts the stub backend before the compose rule and ends it
     * after, so the launched app has its backend for the whole test.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * A new repository on each call, so every read sees what the UI last saved.
     */
    private fun repository() = VideoProjectRepository(stub.app)

    private fun shot() = repository().load().projects.single().episodes.single().shots.single()

    /** A project whose one episode holds the given shots; returns the project id and episode id. */
    private fun project(vararg shots: StoryboardShot): Pair<String, String> {
        val project = repository().createProject("雨夜")
        repository().updateEpisode(project.id, project.episodes.single().id) { it.copy(shots = shots.toList()) }
        return project.id to project.episodes.single().id
    }

    @Test
    fun theQueueFiltersTheEpisodesBatchesShowsALogAndDeletesOne() {
        val screen = stub.launchSignedIn(compose)
        val (projectId, episodeId) = project()
        repository().saveBatch(VideoGenerationBatch(id = "b1", projectId = projectId, episodeId = episodeId, name = "批次1", status = "failed", logLines = listOf("第1镜 调用失败")))
        repository().saveBatch(VideoGenerationBatch(id = "b2", projectId = projectId, episodeId = episodeId, name = "批次2", status = "completed"))
        screen.click("短剧")
        screen.click("分镜")
        // Both of the episode's batches are listed before any filter is applied.
        screen.waitFor("全部 2")

        // This filter keeps the failed batch and hides the completed one.
        screen.click("需处理")
        screen.waitUntil { !screen.has("批次2") }
        screen.click("日志")
        screen.waitFor("第1镜 调用失败")
        screen.click("关闭")
        // The first 删除 opens a confirmation, whose own button is the second node with that text.
        screen.click("删除")
        screen.click("删除", index = 1)
        screen.waitUntil { repository().load().batches.map { it.id } == listOf("b2") }
    }

    @Config(qualifiers = "w411dp-h2400dp-xxhdpi")
    @Test
    fun finishedBatchesAreSelectedForAMergeWhichRefusesAShotWithoutVideoAndKeepsTheSelection() {
        val screen = stub.launchSignedIn(compose)
        // The shot is marked completed but has no result video, so the merge is refused.
        val (projectId, episodeId) = project(StoryboardShot(id = "s1", order = 0, status = "completed"))
        repository().saveBatch(VideoGenerationBatch(id = "b2", projectId = projectId, episodeId = episodeId, name = "批次2", shotIds = listOf("s1"), status = "completed"))
        screen.click("短剧")
        screen.click("分镜")
        screen.click("全选已完成")
        screen.click("合并所选批次 (1)")
        screen.waitFor("所选批次中仍有不可用的分镜视频")
        // After the refusal, the button still counts one selected batch.
        screen.waitFor("合并所选批次 (1)")
    }

    @Test
    fun theProjectDefaultsReachTheShotsNotYetGenerated() {
        val screen = stub.launchSignedIn(compose)
        project(StoryboardShot(id = "s1", visualPrompt = "雨夜街头", ratio = "9:16"))
        val ratio = "16:9"
        screen.click("短剧")
        screen.click("分镜")
        // Tapping the ratio changes the project's default, which the wait below reads from
        // storage.
        screen.click(ratio)
        screen.waitUntil { repository().load().projects.single().defaultRatio == ratio }

        // Syncing copies the default into shots not yet generated and marks them as taking their
        // settings from the project.
        screen.click("同步到未生成分镜")
        screen.click("同步")
        screen.waitUntil { shot().ratio == ratio }
        assertEquals("project", shot().settingsSource)
    }

    @Test
    fun theShotEditorSavesTheDraftsFields() {
        val screen = stub.launchSignedIn(compose)
        project(StoryboardShot(id = "s1", visualPrompt = "雨夜街头"))
        screen.click("短剧")
        screen.click("分镜")
        screen.click("编辑")
        // Fields are found by their labels; the title and exit-state values are saved only when 保存
        // is pressed.
        screen.type("镜头标题（项目记录）", "雨中相遇")
        screen.type("出镜状态", "撑伞离开")
        screen.click("保存")
        screen.waitUntil { shot().title == "雨中相遇" }
        assertEquals("撑伞离开", shot().exitState)
    }

    // The dialog's seconds field, like other text fields in an AlertDialog, does not idle under
    // Robolectric: the automatic mode is saved here.
    @Test
    fun theDurationDialogSavesTheModeAndThePromptsMarker() {
        val screen = stub.launchSignedIn(compose)
        project(StoryboardShot(id = "s1", visualPrompt = "雨夜街头", durationMode = "auto"))
        screen.click("短剧")
        screen.click("分镜")
        // The chip opens the duration dialog, which is saved here with its automatic mode.
        screen.click("时长：自动")
        screen.click("保存")
        screen.waitUntil { shot().settingsSource == "custom" }
        // Saving appends the duration marker as a new line of the visual prompt and keeps the auto
        // mode.
        assertEquals("雨夜街头\n时长：自动" to "auto", shot().visualPrompt to shot().durationMode)
    }

    @Test
    fun aShotsLinesAreAddedAndItsLipSyncQueuesItsDubbing() {
        val screen = stub.launchSignedIn(compose)
        project(StoryboardShot(id = "s1", title = "雨夜"))
        screen.click("短剧")
        screen.click("配音")
        screen.click("添加台词")
        // A new line starts with default text and is the shot's only speech line.
        screen.waitUntil { shot().speechLines.map { it.text } == listOf("新对白") }

        screen.click("配音驱动口型")
        // Choosing audio-driven lip sync sets the mode and starts dubbing, so audioStatus becomes
        // generating.
        screen.waitUntil { shot().audioStatus == "generating" }
        assertEquals(ShotLipSyncMode.AUDIO_DRIVEN, shot().lipSyncMode)
        // Work is looked up by uniqueWorkName of the shot id. ENQUEUED shows the dubbing was
        // scheduled once, not run.
        val work = WorkManager.getInstance(stub.app).getWorkInfosForUniqueWork(ShortDramaAudioWorker.uniqueWorkName("s1")).get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
    }

    @Test
    fun theMixsProgressFillsTheExportsBandBeforeTheSubtitles() {
        val repository = repository()
        val (projectId, episodeId) = project()
        val executor = VideoBatchExecutor(stub.app, repository, PreferencesManager(stub.app))
        // The relay writes mix progress, from 0 to 100, into the episode's export progress and
        // log; its two callbacks do nothing here.
        val relay = ExportProgressRelay(executor, projectId, episodeId, {}, { _, _ -> }, "publish")
        relay(50, "混合背景音乐")
        relay(100, "混音完成")
        val episode = repository.load().projects.single().episodes.single()
        // A finished mix maps to 92 overall, leaving the rest of the range to later steps such as
        // subtitles, and both messages are kept in order.
        assertEquals(listOf(92, listOf("混合背景音乐", "混音完成")), listOf(episode.outputProgress, episode.outputLogLines))
    }
}
