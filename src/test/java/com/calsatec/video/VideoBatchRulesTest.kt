/*
 * Checks VideoBatchExecutor and QuickVideoBatchWorker.recoverPending against the stub backend with
 * a freshly signed-in account. Each case stores a quick-video project with one shot and a batch
 * through batch(), then runs the executor or recovery. It then reloads the repository from storage
 * to compare the batch status and message with the shot's status and error. Recovery is judged by
 * which batch ids got unique work in WorkManager.
 */
package com.calsatec.video

import androidx.work.WorkManager
import com.calsatec.data.AppAccountApi
import com.calsatec.data.PreferencesManager
import com.calsatec.data.QuickVideoBatchWorker
import com.calsatec.data.RemoteVideoModels
import com.calsatec.data.VideoBatchExecutor
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the quick-video batches rest on: executor states, refusals, pause, recovery at start. */
@RunWith(RobolectricTestRunner::class)
class VideoBatchRulesTest {
    /**
     * As a rule it starts the backend and resets the app's singletons before signIn runs, so the
     * account can be created on it.
     */
    @get:Rule val stub = StubBackendRule()
    private lateinit var prefs: PreferencesManager
    private lateinit var repository: VideoProjectRepository

    @Before
    fun signIn() {
        stub.backend.createAccount("user@example.com", "password123", "测试用户")
        prefs = PreferencesManager(stub.app)
        // getOrThrow turns a failed login into a setup failure, so no test runs without a stored
        // session.
        runBlocking { AppAccountApi.login(prefs, "user@example.com", "password123").getOrThrow() }
        repository = VideoProjectRepository(stub.app)
    }

    /** A quick-video project with one shot and its batch, as the submit action stores them. */
    private fun batch(id: String, status: String = "queued", ratio: String = "16:9", apiConfigId: String = "stub-video", shot: StoryboardShot = StoryboardShot()): VideoGenerationBatch {
        // Each call makes its own project, so batches in one test never share a shot.
        val project = repository.createProject("视频生成 $id", "quick_video")
        val episode = project.episodes.first()
        // A "draft" status becomes "queued" and any other is kept. So StoryboardShot(status =
        // "failed") stays failed, and every shot gets ratio, 720p and 5 seconds.
        val stored = shot.copy(id = "shot-$id", visualPrompt = "海边日落", ratio = ratio, resolution = "720p", durationSeconds = 5, status = shot.status.takeIf { it != "draft" } ?: "queued")
        repository.upsertProject(project.copy(episodes = listOf(episode.copy(shots = listOf(stored)))))
        val batch = VideoGenerationBatch(id = id, projectId = project.id, episodeId = episode.id, shotIds = listOf(stored.id), status = status, apiConfigId = apiConfigId, modelName = apiConfigId)
        repository.saveBatch(batch)
        return batch
    }

    /**
     * Both helpers reload from storage on each call. single() fails if the project holds more than
     * one episode or shot, or if the batch id repeats.
     */
    private fun shotOf(batch: VideoGenerationBatch) = repository.load().projects.first { it.id == batch.projectId }.episodes.single().shots.single()
    private fun statusOf(batchId: String) = repository.load().batches.single { it.id == batchId }

    @Test
    fun aBatchWithoutAVideoServiceFailsBeforeItsShotIsTouched() = runBlocking {
        // "gone" names no configured video service, so the batch fails with the no-key message
        // while its shot is still "queued".
        val batch = batch("b1", apiConfigId = "gone")
        VideoBatchExecutor(stub.app, repository, prefs).execute(batch.id)
        assertEquals("failed" to "未配置视频 API Key", statusOf("b1").let { it.status to it.lastMessage })
        assertEquals("queued", shotOf(batch).status)
    }

    @Test
    fun aRefusedSubmitFailsTheShotAndThePausedBatchIsLeftAlone() = runBlocking {
        // Loads the remote model list first, so that the stub-video model's limits apply and 21:9
        // is refused on submit.
        RemoteVideoModels.refresh(prefs)
        val refused = batch("b2", ratio = "21:9")
        VideoBatchExecutor(stub.app, repository, prefs).execute(refused.id)
        assertEquals("failed", statusOf("b2").status)
        assertTrue(shotOf(refused).errorMessage, shotOf(refused).errorMessage.startsWith("当前模型不支持比例 21:9"))

        // A paused batch is skipped: both it and its shot keep their stored statuses.
        val paused = batch("b3", status = "paused")
        VideoBatchExecutor(stub.app, repository, prefs).execute(paused.id)
        assertEquals("paused" to "queued", statusOf("b3").status to shotOf(paused).status)
    }

    @Test
    fun recoveryRequeuesUnfinishedBatchesAndFailedOnesWithAnUndownloadedResult() {
        // Each batch id names the state it is stored in, and the same ids feed the filter below.
        batch("queued")
        batch("processing", status = "processing")
        batch("done", status = "completed")
        batch("failed-plain", status = "failed", shot = StoryboardShot(status = "failed"))
        // A failed shot with a task id and a result URL is requeued while its download retry count
        // is below the value the next batch sets. At 3, as in the next batch, it is left alone.
        batch("failed-download", status = "failed", shot = StoryboardShot(status = "failed", taskId = "huiyu-task:7", resultVideoUrl = "https://x/7"))
        batch("failed-given-up", status = "failed", shot = StoryboardShot(status = "failed", taskId = "huiyu-task:8", resultVideoUrl = "https://x/8", downloadRetryCount = 3))

        QuickVideoBatchWorker.recoverPending(stub.app)
        // Reads the WorkManager instance that StubBackendRule installs. Ids with no unique work
        // under their name are dropped.
        val queued = listOf("queued", "processing", "done", "failed-plain", "failed-download", "failed-given-up").filter { id ->
            WorkManager.getInstance(stub.app).getWorkInfosForUniqueWork(QuickVideoBatchWorker.uniqueWorkName(id)).get().isNotEmpty()
        }
        // The expected order follows the id list above, not the order in which work was enqueued.
        assertEquals(listOf("queued", "processing", "failed-download"), queued)
    }
}
