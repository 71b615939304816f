package com.calsatec.video

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.work.ListenableWorker
import androidx.work.workDataOf
import com.calsatec.data.PreferencesManager
import com.calsatec.data.QuickVideoBatchWorker
import com.calsatec.data.VideoProjectRepository
import com.calsatec.stubs.VideoArea
import com.calsatec.testing.Screen
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launchSignedIn
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.calsatec.testing.workerParametersOf

/**
 * The video tab's history: the unread mark, an entry's edit restoring its server references,
 * the resubmit, the retried deletion and a history video picked as a reference.
 */
@Config(qualifiers = "w411dp-h2400dp-xxhdpi", shadows = [ClipExtractorShadow::class, ClipRetrieverShadow::class])
@RunWith(RobolectricTestRunner::class)
class VideoHistoryTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private fun submit() = stub.submitQuickVideo(compose)

    @Test
    fun aFinishedVideoMarksTheHistoryUntilSeenAndItsEditRestoresTheServerReferences() {
        val screen = stub.launchSignedIn(compose)
        val prefs = PreferencesManager(stub.app)
        screen.click("视频")
        screen.waitFor("Stub Video")
        screen.click("参考生视频")
        compose.pickFromPhone(screen, "添加图片", File(stub.app.cacheDir, "ref.png").apply { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this) })
        screen.waitUntil { hasReference() }
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("海边日落 @图1")
        screen.waitUntil { compose.onAllNodesWithText("本次预估", substring = true).fetchSemanticsNodes().isNotEmpty() }
        screen.click("生成视频")
        val repository = VideoProjectRepository(stub.app)
        screen.waitUntil { repository.load().batches.isNotEmpty() }
        assertEquals(ListenableWorker.Result.success(), runBlocking { QuickVideoBatchWorker(stub.app, quickVideoWorkerParameters(repository.load().batches.single().id)).doWork() })

        // The finish marks the history; shown on screen, the stored mark clears.
        screen.waitFor("新")
        screen.waitUntil { !prefs.hasVideoHistoryUnread() }

        // The reference is dropped from the composer; 编辑 → 恢复 downloads the task's reference again.
        compose.onAllNodesWithContentDescription("移除图1")[0].performSemanticsAction(SemanticsActions.OnClick)
        screen.waitUntil { !hasReference() }
        screen.click("编辑")
        screen.click("恢复")
        screen.waitUntil { hasReference() }
        val restored = File(stub.app.filesDir, "history_reuse").walk().single { it.isFile }
        assertEquals(File(stub.app.cacheDir, "ref.png").readBytes().toList(), restored.readBytes().toList())
        assertFalse(screen.has("恢复"))
    }

    private fun hasReference() = compose.onAllNodesWithContentDescription("移除图1").fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aFailedVideoIsResubmittedAfterTheConfirmAndFinishes() {
        val (screen, repository) = submit()
        val batch = repository.load().batches.single()
        val remote = stub.backend.area(VideoArea::class.java)
        remote.failure = "上游超时"
        assertEquals(ListenableWorker.Result.failure(), runBlocking { QuickVideoBatchWorker(stub.app, quickVideoWorkerParameters(batch.id)).doWork() })
        remote.failure = null
        screen.waitFor("上游超时")

        // A slow service probe may show the account banner's own 重试 above the list; this one is the entry's.
        compose.onNode(hasText("重试") and hasAnySibling(hasText("重命名"))).performSemanticsAction(SemanticsActions.OnClick)
        screen.click("确定")
        screen.waitUntil { repository.load().batches.single().status == "queued" }
        // The worker as resumeQuickVideo enqueues it, with retryFailed.
        val retry = workerParametersOf(workDataOf(QuickVideoBatchWorker.KEY_BATCH_ID to batch.id, QuickVideoBatchWorker.KEY_RETRY_FAILED to true))
        assertEquals(ListenableWorker.Result.success(), runBlocking { QuickVideoBatchWorker(stub.app, retry).doWork() })
        screen.waitFor("播放")
        // The failed task stays behind; a second one with the same parameters made the video.
        val (failed, second) = remote.tasks.values.toList()
        assertEquals("huiyu-task:${second.id}", repository.load().projects.single().episodes.single().shots.single().taskId)
        assertEquals(listOf(failed.prompt, failed.ratio, failed.resolution), listOf(second.prompt, second.ratio, second.resolution))
    }

    @Test
    fun aServerTaskWhoseDeleteFailedIsDeletedAgainOnTheNextVisit() {
        val (screen, repository) = submit()
        assertEquals(ListenableWorker.Result.success(), runBlocking { QuickVideoBatchWorker(stub.app, quickVideoWorkerParameters(repository.load().batches.single().id)).doWork() })
        val taskId = repository.load().projects.single().episodes.single().shots.single().taskId
        val prefs = PreferencesManager(stub.app)
        prefs.markServerTaskDeletionPending(taskId)

        screen.click("图片")
        screen.click("视频")
        screen.waitUntil { prefs.getPendingServerTaskDeletions().isEmpty() }
    }

    @Test
    fun aFinishedVideoOfTheHistoryIsPickedAsAReference() {
        val (screen, repository) = submit()
        assertEquals(ListenableWorker.Result.success(), runBlocking { QuickVideoBatchWorker(stub.app, quickVideoWorkerParameters(repository.load().batches.single().id)).doWork() })
        val project = repository.load().projects.single()
        val title = project.episodes.single().shots.single().title.ifBlank { project.title }

        screen.click("参考生视频")
        screen.waitUntil { compose.onAllNodesWithContentDescription("添加视频").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("添加视频")[0].performSemanticsAction(SemanticsActions.OnClick)
        screen.click("从生成历史选择")
        screen.waitFor("确定")
        screen.click(title, compose.onAllNodesWithText(title).fetchSemanticsNodes().size - 1)
        screen.click("确定")
        // The model takes one reference video: with the history video in the strip, its add slot goes.
        screen.waitUntil { compose.onAllNodesWithContentDescription("添加视频").fetchSemanticsNodes().isEmpty() }
    }
}

/** Opens 视频, submits 海边日落 at 16:9 and waits for its batch; the worker is left to the caller. */
internal fun StubBackendRule.submitQuickVideo(compose: ComposeTestRule): Pair<Screen, VideoProjectRepository> {
    val screen = launchSignedIn(compose)
    screen.click("视频")
    screen.waitFor("Stub Video")
    compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("海边日落")
    screen.click("16:9")
    screen.waitUntil { compose.onAllNodesWithText("本次预估", substring = true).fetchSemanticsNodes().isNotEmpty() }
    screen.click("生成视频")
    val repository = VideoProjectRepository(app)
    screen.waitUntil { repository.load().batches.isNotEmpty() }
    return screen to repository
}

/** Parameters for running the quick-video batch worker on [batchId] here. */
internal fun quickVideoWorkerParameters(batchId: String) = workerParametersOf(workDataOf(QuickVideoBatchWorker.KEY_BATCH_ID to batchId))

/** Taps the slot described by [slot], chooses the phone as the source and answers the picker with [file]. */
internal fun ComposeTestRule.pickFromPhone(screen: Screen, slot: String, file: File) {
    screen.waitUntil { onAllNodesWithContentDescription(slot).fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithContentDescription(slot)[0].performSemanticsAction(SemanticsActions.OnClick)
    screen.click("从手机选择")
    screen.answerPicker(file)
}
