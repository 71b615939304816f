package com.calsatec.video

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.work.ListenableWorker
import com.calsatec.data.PreferencesManager
import com.calsatec.data.QuickVideoBatchWorker
import com.calsatec.data.UnifiedAppApi
import com.calsatec.data.VideoProjectRepository
import com.calsatec.testing.Screen
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launchSignedIn
import com.calsatec.ui.screens.VideoCenterScreen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The video tab through the running app: compose, submit, the batch worker, the history. */
// A tall screen keeps the whole composer and the history in the lazy list's viewport.
@Config(qualifiers = "w411dp-h2400dp-xxhdpi", shadows = [ClipExtractorShadow::class, ClipRetrieverShadow::class])
@RunWith(RobolectricTestRunner::class)
class VideoTabTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun aQuickVideoIsEstimatedSubmittedGeneratedInTheWorkerAndShownInTheHistory() {
        val (screen, repository) = generateOneVideo()

        val shot = repository.load().projects.single().episodes.single().shots.single()
        assertEquals("completed", shot.status)
        assertEquals("16:9" to 5, shot.ratio to shot.durationSeconds)
        assertTrue(shot.taskId.isNotBlank())
        assertEquals("ftyp", String(File(shot.resultVideoPath).readBytes().copyOfRange(4, 8)))
        screen.waitFor("播放")

        // History: delete, confirmed in a dialog.
        screen.click("删除")
        screen.click("确定删除")
        screen.waitUntil { repository.load().projects.isEmpty() }
    }

    @Test
    fun aPromptHandedOverFromChatFillsThePromptOnce() {
        val screen = stub.launchSignedIn(compose)
        var cleared = 0
        compose.runOnUiThread {
            (screen.activity as ComponentActivity).setContent {
                VideoCenterScreen(PreferencesManager(stub.app), showTitle = true, pendingVideoPrompt = "一只猫在跳舞", onVideoPromptCleared = { cleared++ })
            }
        }
        screen.waitFor("一只猫在跳舞")
        assertEquals(1, cleared)
    }

    /** Opens 视频 from the bottom bar, submits 海边日落 at 16:9 and runs the batch worker to its end. */
    private fun generateOneVideo(): Pair<Screen, VideoProjectRepository> {
        val (screen, repository) = stub.submitQuickVideo(compose)
        val batch = repository.load().batches.single()
        // WorkManager holds the work until a network is up (never under Robolectric): run it here.
        assertEquals(ListenableWorker.Result.success(), runBlocking { QuickVideoBatchWorker(stub.app, quickVideoWorkerParameters(batch.id)).doWork() })
        return screen to repository
    }

    @Test
    fun aFinishedVideoGoesIntoANewLibrarySeriesWhichIsRenamedAndDeleted() {
        val (screen, _) = generateOneVideo()
        val prefs = PreferencesManager(stub.app)
        screen.click("新建短剧")
        screen.waitFor("新短剧1")
        screen.click("新增一集")
        screen.waitFor("新集数1 (0)")

        screen.click("加入视频库")
        screen.waitFor("新短剧1 / 新集数1")
        screen.click("确认加入")
        screen.waitFor("已加入 新短剧1 / 新集数1")
        val entry = runBlocking { UnifiedAppApi.listVideoLibrary(prefs).getOrThrow() }.series.single().episodes.single().entries.single()
        screen.waitFor(entry.name)

        // The history row comes first, so the series row holds the second 重命名 and 删除.
        screen.click("重命名", 1)
        screen.waitFor("新短剧1（重命名）")
        screen.click("删除", 1)
        screen.click("确定删除")
        screen.waitUntil { !screen.has("新短剧1（重命名）") }
        assertTrue(runBlocking { UnifiedAppApi.listVideoLibrary(prefs).getOrThrow() }.series.isEmpty())
    }

    @Test
    fun anEntryIsMovedToAnotherEpisodeDownloadedAndDeletedAndTheEpisodeRenamed() {
        val (screen, _) = generateOneVideo()
        val prefs = PreferencesManager(stub.app)
        screen.click("新建短剧")
        screen.click("新增一集")
        screen.waitFor("新集数1 (0)")
        screen.click("新增一集")
        screen.waitFor("新集数2 (0)")
        // The add dialog's episode menu picks the episode the video goes to.
        screen.click("加入视频库")
        screen.click("选择集数")
        screen.click("新集数2")
        screen.waitFor("新短剧1 / 新集数2")
        screen.click("确认加入")
        screen.waitFor("新集数2 (1)")

        // The move dialog opens on the entry's series with its other episode chosen; the entry's own is marked.
        screen.click("移动")
        screen.waitFor("新集数2（当前）")
        screen.click("移动到此")
        screen.waitFor("已移动到 新短剧1 / 新集数1")
        val episodes = runBlocking { UnifiedAppApi.listVideoLibrary(prefs).getOrThrow() }.series.single().episodes
        assertEquals(listOf(1, 0), episodes.map { it.entries.size })
        val entry = episodes[0].entries.single()

        screen.click("新集数1 (1)")
        screen.click("下载")
        screen.waitFor("已下载到应用缓存")
        assertEquals("ftyp", String(File(stub.app.cacheDir, "${entry.id}.mp4").readBytes().copyOfRange(4, 8)))

        // 删除 of the history row, the series, the two episodes, then the entry.
        screen.click("删除", 4)
        screen.click("确定删除")
        screen.waitFor("新集数1 (0)")

        screen.click("重命名", 2)
        screen.waitFor("新集数1（重命名） (0)")
    }
}
