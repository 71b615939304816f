/*
 * Runs the short-drama workers and the subtitle, merge, audio-merge and batch-log functions
 * directly, without the UI, and checks what each one leaves in storage. Each test seeds state
 * through the repository and preferences of the app that StubBackendRule supplies. It then calls
 * one worker's doWork() through run, or one engine function, and reads the project back with
 * storedShot or load(). projectWith replaces the new project's sole episode with one that holds a
 * single shot. queuedBatch also signs in, refreshes the account's video models and selects
 * stub-video, in that order, before saving a one-shot batch.
 */
package com.calsatec.drama

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.calsatec.data.AppAccountApi
import com.calsatec.data.AppendBatchLogBatch
import com.calsatec.data.AudioTrackMergeEngine
import com.calsatec.data.PauseBatch
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RemoteVideoModels
import com.calsatec.data.ShortDramaBatchWorker
import com.calsatec.data.ShortDramaAudioWorker
import com.calsatec.data.ShortDramaExportWorker
import com.calsatec.data.SubtitleEngine
import com.calsatec.data.VideoMergeEngine
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.AudioApiConfig
import com.calsatec.model.DramaCharacter
import com.calsatec.model.EpisodeTransition
import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.stubs.VideoArea
import com.calsatec.testing.StubBackendRule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.calsatec.testing.workerParametersOf

/**
 * Short-drama production: dubbing through ShortDramaAudioWorker and the speech stand-in, the export
 * worker's hand-off, and the rules under batches, subtitles, merge planning and audio merging.
 * Media3's Transformer and MediaCodec don't run under Robolectric (see the README).
 */
@RunWith(RobolectricTestRunner::class)
class DramaProductionTest {
    @get:Rule val stub = StubBackendRule()

    /**
     * Builds the worker with WorkerParameters carrying input and calls doWork() on the test thread
     * inside runBlocking. Nothing is scheduled, so a Result.retry() comes back as a plain value to
     * compare. Because of the cast, every worker passed in must be a CoroutineWorker; any other
     * ListenableWorker would throw ClassCastException here.
     */
    private fun <W : ListenableWorker> run(input: Data, make: (WorkerParameters) -> W): ListenableWorker.Result = runBlocking {
        val worker = make(
            workerParametersOf(input),
        )
        (worker as androidx.work.CoroutineWorker).doWork()
    }

    /** A project with one episode whose only shot is the given one; returns (projectId, episodeId). */
    private fun projectWith(shot: StoryboardShot, characters: List<DramaCharacter> = emptyList()): Pair<String, String> {
        val repository = VideoProjectRepository(stub.app)
        val project = repository.createProject("雨夜")
        // createProject starts with exactly one episode, which single() requires. That episode's
        // shots are replaced, not extended, so storedShot can later call single() on them.
        val episode = project.episodes.single().copy(shots = listOf(shot))
        // Characters and the rewritten episode go in with one upsert. copy leaves the ids
        // unchanged, so the returned pair still addresses the stored episode.
        repository.upsertProject(project.copy(characters = characters, episodes = listOf(episode)))
        return project.id to episode.id
    }

    /**
     * Loads through a new repository on each call, so the shot read is the one the worker
     * persisted. It throws if the ids match nothing or the episode holds more than one shot.
     */
    private fun storedShot(projectId: String, episodeId: String) =
        VideoProjectRepository(stub.app).load().projects.single { it.id == projectId }
            .episodes.single { it.id == episodeId }.shots.single()

    /** A signed-in account whose current video config is the backend's stub-video model; a queued batch of one shot. */
    private fun queuedBatch(status: String = "queued"): Pair<Pair<String, String>, String> {
        // The backend account must exist before login. Login stores the session in prefs, and
        // refresh then fetches the account's remote video models; this has to happen before
        // stub-video is saved as the current motion API below.
        stub.backend.createAccount("drama@example.com", "password123", "短剧")
        val prefs = PreferencesManager(stub.app)
        runBlocking {
            AppAccountApi.login(prefs, "drama@example.com", "password123").getOrThrow()
            RemoteVideoModels.refresh(prefs)
        }
        prefs.saveCurrentMotionApiId("stub-video")
        val ids = projectWith(StoryboardShot(id = "s1", visualPrompt = "海边日落", ratio = "9:16", resolution = "720p", durationSeconds = 5))
        // status defaults to queued; the paused test passes paused to see the worker skip the
        // batch.
        val batch = VideoGenerationBatch(id = "batch1", projectId = ids.first, episodeId = ids.second, name = "批次1", shotIds = listOf("s1"), status = status)
        VideoProjectRepository(stub.app).saveBatch(batch)
        return ids to batch.id
    }

    @Test
    fun aQueuedBatchSubmitsPollsAndDownloadsItsShotsAndAsksToRunAgainWhileResultsArePending() {
        val (ids, batchId) = queuedBatch()

        // Only batch_id is passed; the project, episode and shots are found through the stored
        // batch.
        val result = run(workDataOf("batch_id" to batchId)) { ShortDramaBatchWorker(stub.app, it) }

        // Under Robolectric the downloaded MP4 can't be probed, so the shot waits for another
        // download and the batch stays in progress: WorkManager is asked to run it again.
        assertEquals(ListenableWorker.Result.retry(), result)
        val shot = storedShot(ids.first, ids.second)
        // A downloadRetryCount of 1 counts the one failed download; the message below reports it
        // as 1 of 3.
        assertEquals("downloading" to 1, shot.status to shot.downloadRetryCount)
        // The expected URL is the backend's task output path, built from the stored task id minus
        // its huiyu-task: prefix, so the check holds whatever id the backend assigned.
        assertTrue(shot.resultVideoUrl, shot.resultVideoUrl.endsWith("/api/v1/tasks/${shot.taskId.removePrefix("huiyu-task:")}/output"))
        assertEquals("生成成功，结果下载暂时失败，后台将自动重试（1/3）", shot.errorMessage)
        val batch = VideoProjectRepository(stub.app).load().batches.single()
        // The batch went from queued to processing and recorded stub-video, the motion API chosen
        // in queuedBatch.
        assertEquals("processing" to "stub-video", batch.status to batch.apiConfigId)
    }

    @Test
    fun retryingAShotWhoseTaskFailedSubmitsANewTask() {
        val (ids, batchId) = queuedBatch()
        // While failure is set, the backend's video area rejects tasks. It is cleared right after
        // the first run so the retry can succeed.
        val remote = stub.backend.area(VideoArea::class.java)
        remote.failure = "上游超时"
        run(workDataOf("batch_id" to batchId)) { ShortDramaBatchWorker(stub.app, it) }
        remote.failure = null
        val failed = storedShot(ids.first, ids.second)
        assertEquals("failed", failed.status)

        // KEY_RETRY_FAILED makes the worker resubmit the shot that is already in failed status.
        run(workDataOf("batch_id" to batchId, ShortDramaBatchWorker.KEY_RETRY_FAILED to true)) { ShortDramaBatchWorker(stub.app, it) }
        val retried = storedShot(ids.first, ids.second)
        // Two tasks were recorded: the rejected one and the resubmission, which gave the shot a
        // new task id and a result URL.
        assertEquals(2, remote.tasks.size)
        assertTrue(retried.taskId != failed.taskId && retried.resultVideoUrl.isNotBlank())
    }

    @Test
    fun aPausedBatchIsLeftAloneAndAMissingOneFails() {
        val (ids, batchId) = queuedBatch(status = "paused")

        // A paused batch ends in success without submitting anything: the shot keeps draft status
        // and an empty task id.
        assertEquals(ListenableWorker.Result.success(), run(workDataOf("batch_id" to batchId)) { ShortDramaBatchWorker(stub.app, it) })
        assertEquals("draft" to "", storedShot(ids.first, ids.second).let { it.status to it.taskId })
        // An unknown batch id returns failure rather than retry, so WorkManager would not run it
        // again.
        assertEquals(ListenableWorker.Result.failure(), run(workDataOf("batch_id" to "gone")) { ShortDramaBatchWorker(stub.app, it) })
    }

    @Test
    fun dubbingVoicesTheLineWithItsCharactersVoiceAndTimesTheSubtitle() {
        val prefs = PreferencesManager(stub.app)
        // The config's base URL is the backend's speech route, and saving tts as current makes the
        // worker use it.
        prefs.saveAudioApiConfigs(
            listOf(AudioApiConfig(id = "tts", name = "配音", baseUrl = stub.servers.backendUrl() + "/drama-speech/v1", apiKey = "sk-test", selectedModel = "tts-1")),
        )
        prefs.saveCurrentAudioApiId("tts")
        // One line without pauses: joining several files goes through Media3's Transformer, which
        // needs a device.
        val (projectId, episodeId) = projectWith(
            StoryboardShot(id = "s1", speechLines = listOf(ShotSpeechLine(id = "l1", speaker = "阿哲", text = "雨太大了", pauseAfterMs = 0))),
            listOf(DramaCharacter(name = "林夏", voiceProfileId = "nova"), DramaCharacter(name = "哲", aliases = listOf("阿哲"), voiceProfileId = "onyx")),
        )

        // The speaker appears only in the second character's aliases, so the line must take that
        // character's onyx voice rather than the first character's nova. The worker dubs the one
        // shot named by the three ids.
        val result = run(workDataOf("project_id" to projectId, "episode_id" to episodeId, "shot_id" to "s1")) {
            ShortDramaAudioWorker(stub.app, it)
        }

        assertEquals(ListenableWorker.Result.success(), result)
        val shot = storedShot(projectId, episodeId)
        val line = shot.speechLines.single()
        // With a single line, the shot's audio path is the line's own file, not a merged one.
        assertEquals("completed" to line.audioPath, shot.audioStatus to shot.audioPath)
        assertEquals("onyx", line.voiceProfileId)
        // The file begins with RIFF, the WAV container header.
        assertEquals("RIFF", String(File(line.audioPath).readBytes().copyOfRange(0, 4)))
        // An unreadable duration counts as one second.
        assertEquals(0L to 1000L, line.subtitleStartMs to line.subtitleEndMs)
    }

    @Test
    fun dubbingStopsBeforeAnyCallWhenALineHasNoVoiceAndFailsWithoutIds() {
        // The base URL is a local port that nothing in the test serves, so any call would surface
        // as a different error than the missing-voice message checked below.
        PreferencesManager(stub.app).saveAudioApiConfigs(listOf(AudioApiConfig(id = "tts", baseUrl = "https://127.0.0.1:1/v1", selectedModel = "tts-1")))
        // No characters are passed, so the speaker has no voice to match.
        val (projectId, episodeId) = projectWith(StoryboardShot(id = "s1", speechLines = listOf(ShotSpeechLine(id = "l1", speaker = "路人", text = "借过"))))

        val result = run(workDataOf("project_id" to projectId, "episode_id" to episodeId, "shot_id" to "s1")) { ShortDramaAudioWorker(stub.app, it) }

        assertEquals(ListenableWorker.Result.failure(), result)
        val shot = storedShot(projectId, episodeId)
        assertEquals("failed" to "请先为 路人 选择音色", shot.audioStatus to shot.audioErrorMessage)
        // Input with only project_id, and no episode or shot id, also fails.
        assertEquals(ListenableWorker.Result.failure(), run(workDataOf("project_id" to projectId)) { ShortDramaAudioWorker(stub.app, it) })
    }

    @Test
    fun exportStopsOnShotsWithoutVideoAndLeavesTheEpisodeAsItWas() {
        val (projectId, episodeId) = projectWith(StoryboardShot(id = "s1", dialogue = "你好"))

        // The only shot has dialogue but no video, so the export cannot start.
        val result = run(workDataOf("project_id" to projectId, "episode_id" to episodeId, "preset" to "publish")) { ShortDramaExportWorker(stub.app, it) }

        assertEquals(ListenableWorker.Result.failure(), result)
        val episode = VideoProjectRepository(stub.app).load().projects.single().episodes.single()
        // outputStatus stays idle because the worker failed before changing the episode's output
        // state.
        assertEquals("idle", episode.outputStatus)
        // validateEpisode finds the same problem without running the worker: a missing video is an
        // error, while a missing dub is only a warning.
        val validation = SubtitleEngine.validateEpisode(episode.shots, subtitlesEnabled = true)
        assertEquals(listOf("1 个分镜缺少可用视频"), validation.errors)
        assertEquals(listOf("1 个有对白的分镜尚未生成配音"), validation.warnings)
    }

    @Test
    fun theSrtFollowsStoredLineTimesThenSplitsDialogueEvenlyAfterTheTrimmedLength() {
        val first = StoryboardShot(
            id = "a", order = 0,
            speechLines = listOf(ShotSpeechLine(speaker = "林夏", text = "走吧", subtitleStartMs = 200, subtitleEndMs = 900)),
        )
        // dialogue splits at the newline into two cues, and narration adds a third cue with the
        // narration prefix.
        val second = StoryboardShot(id = "b", order = 1, dialogue = "好\n等等我", narration = "雨停了")

        // Shots are passed out of order and written in order, and the map gives each shot's
        // trimmed length in ms. Shot a keeps its stored 200 to 900 ms cue. Shot b then starts at
        // 1500 ms, after a's 1500 ms, and its 3000 ms is split over three cues of 1000 ms each,
        // ending at 4500.
        val path = SubtitleEngine.writeEpisodeSrt(stub.app, "e1", listOf(second, first), mapOf("a" to 1500L, "b" to 3000L))

        assertEquals(
            """
            1
            00:00:00,200 --> 00:00:00,900
            林夏：走吧

            2
            00:00:01,500 --> 00:00:02,500
            好

            3
            00:00:02,500 --> 00:00:03,500
            等等我

            4
            00:00:03,500 --> 00:00:04,500
            旁白：雨停了

            """.trimIndent() + "\n",
            File(path).readText(),
        )
    }

    @Test
    fun theMergePlanCutsIntoTheFirstClipAndBoundsEachTransition() {
        // Four 5000 ms clips: b is trimmed to 1000..1600, a 600 ms span; c starts 500 ms in; only
        // the first clip has a dub.
        val plan = VideoMergeEngine.plan(
            videoPaths = listOf("a.mp4", "b.mp4", "c.mp4", "d.mp4"),
            audioPaths = listOf("a.wav"),
            trimRanges = listOf(0L to 0L, 1000L to 1600L, 500L to 0L, 0L to 0L),
            transitions = listOf(EpisodeTransition.DISSOLVE, EpisodeTransition.FADE_BLACK, EpisodeTransition.ZOOM, "spin"),
            transitionDurationsMs = listOf(800, 800, 0, 800),
            clipLengthsMs = listOf(5000L, 5000L, 5000L, 5000L),
        )
        // The first clip has nothing before it, so its dissolve becomes a cut. The unknown name
        // spin also falls back to cut.
        assertEquals(listOf("cut", "fade_black", "zoom", "cut"), plan.map { it.transition })
        // 800 ms is cut to half of the 600 ms trimmed clip; an unset duration takes the default.
        assertEquals(listOf(0, 300, VideoMergeEngine.DEFAULT_TRANSITION_MS, 0), plan.map { it.transitionDurationMs })
        // Audio paths pair with clips by position; clips past the end of the list get an empty
        // path.
        assertEquals(listOf("a.wav", "", "", ""), plan.map { it.audioPath })
        // A clip with a dub is re-encoded; so is one trimmed or entered through a transition.
        assertEquals(listOf(false, false, false, true), plan.map(VideoMergeEngine::isPlain))
    }

    @Test
    fun audioMergeKeepsASingleLineAndRefusesAMissingOne() = runBlocking {
        // Filler bytes are enough, because the single existing file is returned unchanged as the
        // result path.
        val line = File(stub.app.cacheDir, "line.wav").apply { writeBytes(ByteArray(64) { 1 }) }
        val single = AudioTrackMergeEngine.merge(stub.app, listOf(line.absolutePath), "shot")
        assertEquals(true to line.absolutePath, single.success to single.localPath)
        // One missing path fails the whole merge with the error checked below.
        val missing = AudioTrackMergeEngine.merge(stub.app, listOf(line.absolutePath, "/nope.wav"), "shot")
        assertEquals(false to "部分对白音频文件不存在", missing.success to missing.error)
    }

    @Test
    fun pausingKeepsTheLogWhileTheLogKeepsItsNewestHundredLines() {
        // AppendBatchLogBatch(text) gives a batch-to-batch function, and the fold feeds each
        // result into the next call, appending 101 lines to a processing batch.
        val batch = (1..101).fold(VideoGenerationBatch(id = "b", status = "processing")) { b, i -> AppendBatchLogBatch(" 第$i 行 ")(b) }
        assertEquals(100, batch.logLines.size)
        assertEquals("第2 行" to "第101 行", batch.logLines.first() to batch.lastMessage)
        // PauseBatch changes the status and message and keeps logLines as they were.
        val paused = PauseBatch(batch)
        assertEquals("paused" to "任务已暂停", paused.status to paused.lastMessage)
        assertEquals(batch.logLines, paused.logLines)
    }
}
