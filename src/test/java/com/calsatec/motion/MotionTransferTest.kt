/*
 * Exercises motion transfer, where a person image and a reference video produce a clip, both from
 * the video tab's screen and through MotionTransferWorker against the stub backend. Tests seed a
 * GeneratedVideo entry in PreferencesManager whose inputs are copied with copyInputFile. They then
 * run the worker directly or let the app resume the entry at launch, and read the entry's status,
 * billing fields and result file. RemoteCredits.quote supplies the balance, which shows charges
 * and refunds. The expected charges follow the quote's rule: the source duration is rounded up to
 * whole seconds and priced per ten seconds at the resolution's rate.
 */
package com.calsatec.motion

import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.work.ListenableWorker
import androidx.work.workDataOf
import com.calsatec.data.AppAccountApi
import com.calsatec.data.MotionTransferWorker
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RemoteCredits
import com.calsatec.data.RemoteMotionRelay
import com.calsatec.model.GeneratedVideo
import com.calsatec.testing.Screen
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launch
import com.calsatec.testing.launchSignedIn
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import com.calsatec.testing.workerParametersOf

// A tall screen keeps the motion screen's inputs and its history in the lazy list's viewport.
@Config(qualifiers = "w411dp-h2400dp-xxhdpi")
@RunWith(RobolectricTestRunner::class)
class MotionTransferTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /** Signs in an account holding 100 credits. */
    private fun signIn(): PreferencesManager {
        // Credits are set before the account is created, so the new account starts with 100.
        stub.backend.setInitialCredits(100.0)
        stub.backend.createAccount("user@example.com", "password123", "测试用户")
        val prefs = PreferencesManager(stub.app)
        runBlocking { AppAccountApi.login(prefs, "user@example.com", "password123").getOrThrow() }
        return prefs
    }

    /**
     * Only balanceCredits is read; the resolution and the zero duration just fill in the quote
     * call.
     */
    private fun balance(prefs: PreferencesManager) =
        runBlocking { RemoteCredits.quote(prefs, "aigate", 720, 0L).value!!.balanceCredits }

    /** A 4.2 s reference video on the cloud config, its inputs copied as CopyInputs does. */
    private fun entry(prefs: PreferencesManager, videoBytes: ByteArray = ByteArray(64) { 7 }): GeneratedVideo {
        // Placeholder bytes are enough for the stub relay; the failure test passes an empty video
        // instead.
        val person = File(stub.app.cacheDir, "person.jpg").apply { writeBytes(ByteArray(32) { 1 }) }
        val reference = File(stub.app.cacheDir, "dance.mp4").apply { writeBytes(videoBytes) }
        // copyInputFile suspends, so the entry is built inside runBlocking; the entry stores the
        // copies made under id m1, not the cache files.
        val video = runBlocking {
            GeneratedVideo(
                id = "m1",
                apiConfigId = RemoteMotionRelay.CLOUD_API_ID,
                personImagePath = MotionTransferWorker.copyInputFile(stub.app, Uri.fromFile(person), "m1", "person_image"),
                referenceVideoPath = MotionTransferWorker.copyInputFile(stub.app, Uri.fromFile(reference), "m1", "reference_video"),
                prompt = "跳舞的猫",
                ratio = "16:9",
                resolution = "720p",
                sourceDurationMs = 4_200L,
            )
        }
        // The worker receives only the id as input, so the entry has to be stored before it runs.
        prefs.upsertGeneratedVideo(video)
        return video
    }

    private fun worker(videoId: String) = MotionTransferWorker(
        stub.app,
        workerParametersOf(workDataOf(MotionTransferWorker.KEY_VIDEO_ID to videoId)),
    )

    /**
     * Rereads the stored entry on each call, which picks up the worker's writes.
     */
    private fun video(prefs: PreferencesManager) = prefs.getGeneratedVideos().first { it.id == "m1" }

    @Test
    fun theVideoTabsMotionScreenQuotesSubmitsAndShowsTheResult() {
        stub.backend.setInitialCredits(100.0)
        val screen = stub.launchSignedIn(compose)
        val person = File(stub.app.cacheDir, "person.jpg").apply { writeBytes(ByteArray(32) { 1 }) }
        val reference = File(stub.app.cacheDir, "dance.mp4").apply { writeBytes(ByteArray(64) { 7 }) }
        // Robolectric's retriever decodes nothing, so the 4200 ms duration is registered for the
        // reference file; the screen's quote uses it.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(stub.app, Uri.fromFile(reference)), MediaMetadataRetriever.METADATA_KEY_DURATION, "4200"
        )
        screen.click("视频")
        screen.click("动作迁移")
        for ((button, file) in listOf("选择人物图" to person, "选择参考视频" to reference)) {
            screen.click(button)
            // Each picker button is answered with its file, person image first and reference video
            // second.
            screen.answerPicker(file)
        }
        screen.type("输入提示词...", "跳舞的猫")
        // 4.2 s bills 5 s at 15 credits per ten seconds (GeneratedVideo's 1080p).
        screen.waitFor("预计消耗 7.5 积分（5 秒），余额 100.0")
        screen.click("开始动作迁移")

        // 播放 appears once the job completes; the stub job can take a while, hence the 30 s limit.
        screen.waitFor("播放", 30_000)
        val done = PreferencesManager(stub.app).getGeneratedVideos().single()
        assertEquals("completed" to "跳舞的猫", done.status to done.prompt)
        assertEquals(RemoteMotionRelay.CLOUD_API_ID to 4_200L, done.apiConfigId to done.sourceDurationMs)
        // Bytes 4 to 7 of an MP4 file read ftyp, so a real MP4 container was written.
        assertEquals("ftyp", String(File(done.resultVideoPath!!).readBytes().copyOfRange(4, 8)))
        // The history entry shows the same 7.5 credits that the quote predicted.
        screen.waitFor("消耗 7.5 积分")
    }

    @Test
    fun aJobThroughTheWorkerIsBilledAndSavesTheClip() {
        val prefs = signIn()
        entry(prefs)

        // The worker runs inline here instead of through WorkManager; success means the entry
        // finished.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker("m1").doWork() })

        val done = video(prefs)
        assertEquals("completed", done.status)
        val clip = File(done.resultVideoPath!!)
        assertEquals("ftyp", String(clip.readBytes().copyOfRange(4, 8)))
        // 4.2 s bills 5 s at 10 credits per ten seconds (720p).
        assertEquals(5.0, done.chargedCredits, 0.0)
        assertEquals("charged", done.billingStatus)
        // 100 less the 5 charged credits.
        assertEquals(95.0, balance(prefs), 0.0)
    }

    @Test
    fun theQuoteBillsWholeSecondsAtTheResolutionsRate() {
        val prefs = signIn()
        // 12,300 ms rounds up to 13 billable seconds, and 13 × 15 / 10 = 19.5 credits at 1080p.
        val quote = runBlocking { RemoteCredits.quote(prefs, "aigate", 1080, 12_300L) }.value!!
        assertEquals(13, quote.billableSeconds)
        assertEquals(15.0, quote.creditsPerTenSeconds, 0.0)
        assertEquals(19.5, quote.requiredCredits, 0.0)
        assertEquals(100.0, quote.balanceCredits, 0.0)
    }

    @Test
    fun aFailedJobEndsTheEntryWithTheServersErrorAndIsRefunded() {
        val prefs = signIn()
        // An empty reference video is what the stub relay rejects with 参考视频无法解析.
        entry(prefs, videoBytes = ByteArray(0))

        // A job the server rejects makes doWork return failure.
        assertEquals(ListenableWorker.Result.failure(), runBlocking { worker("m1").doWork() })

        assertEquals("failed" to "参考视频无法解析", video(prefs).let { it.status to it.errorMessage })
        // A balance back at 100 shows the charge was refunded.
        assertEquals(100.0, balance(prefs), 0.0)
    }

    @Test
    fun stoppingARunningEntryCancelsTheRemoteJob() {
        val prefs = signIn()
        entry(prefs)

        val result = runBlocking {
            // The worker runs on IO so that this coroutine can watch the entry and stop it
            // mid-run.
            val run = async(Dispatchers.IO) { worker("m1").doWork() }
            // Waiting until progress reaches half ensures the remote job is under way before the
            // stop.
            while (video(prefs).progress < 0.5f) delay(50)
            // What the history's stop button does (StoppedVideoMapper).
            prefs.updateGeneratedVideo("m1") { it.copy(status = "cancelled", statusMessage = "任务已停止") }
            run.await()
        }

        // A stopped job still ends in Result.success; the entry stays cancelled and its billing is
        // refunded.
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals("cancelled" to "refunded", video(prefs).let { it.status to it.billingStatus })
        assertEquals(100.0, balance(prefs), 0.0)
    }

    @Test
    fun aPendingJobIsPolledAgainAtStartAndFinishedEntriesAreLeft() {
        val prefs = signIn()
        prefs.acceptLegalDocuments("2026-08-04")
        val video = entry(prefs)
        val taskId = runBlocking {
            // The job is submitted outside the worker and only its task id, the pair's second
            // value, is stored with status processing, as if the app had stopped mid-job.
            RemoteMotionRelay.submit(
                stub.app, prefs, Uri.fromFile(File(video.personImagePath)), Uri.fromFile(File(video.referenceVideoPath)),
                video.prompt, video.ratio, video.resolution, sourceDurationMs = video.sourceDurationMs, onLog = {},
            ).second
        }
        prefs.upsertGeneratedVideo(video.copy(taskId = taskId, status = "processing"))
        // An old failed entry m0 checks that finished entries are left as they are at start.
        prefs.upsertGeneratedVideo(GeneratedVideo(id = "m0", status = "failed", errorMessage = "旧错误", timestamp = 1L))

        val screen = Screen(compose, stub.launch().get())
        // Nothing but the launch resumes polling; the wait ends when the entry turns completed.
        screen.waitUntil(30_000) { video(prefs).status == "completed" }
        assertTrue(File(video(prefs).resultVideoPath!!).length() > 0)
        assertEquals("failed", prefs.getGeneratedVideos().first { it.id == "m0" }.status)
    }
}
