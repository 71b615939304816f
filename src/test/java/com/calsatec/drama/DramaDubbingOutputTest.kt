/*
 * Tests the short-drama dubbing and output stages through the signed-in UI. Projects are written
 * straight into VideoProjectRepository, then the stages are driven by clicks. Work the UI enqueues
 * is found by its unique name, and its input is read from WorkManager's database. A dubbing test
 * then runs ShortDramaAudioWorker on that input and waits for the card to show the result. The
 * export test stops at the enqueued request and checks its input, without running the export
 * worker.
 */
package com.calsatec.drama

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.calsatec.data.PreferencesManager
import com.calsatec.data.ShortDramaAudioWorker
import com.calsatec.data.SubtitleEngine
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.AudioApiConfig
import com.calsatec.model.DramaCharacter
import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.StoryboardShot
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launchSignedIn
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.calsatec.testing.workerParametersOf

/**
 * The workspace's 配音 and 成片 stages: a line's audio through ShortDramaAudioWorker, the SRT saved
 * where the picker points, and the export handed to ShortDramaExportWorker (whose Media3 part
 * needs a device).
 */
@Config(qualifiers = "w360dp-h1600dp-xxhdpi")
@RunWith(RobolectricTestRunner::class)
class DramaDubbingOutputTest {
    /**
     * Plain fields ordered by the RuleChain: the stub rule wraps the compose rule.
     */
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * A new repository per call, so each read goes back to the stored workspace.
     */
    private fun repository() = VideoProjectRepository(stub.app)

    /** The input of the unique work's newest request, as the worker would receive it. */
    private fun enqueuedInput(uniqueName: String): Data {
        // Exactly one request may exist for the unique name, and it must still be enqueued.
        val work = WorkManager.getInstance(stub.app).getWorkInfosForUniqueWork(uniqueName).get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        // Room refuses the main thread.
        return Executors.newSingleThreadExecutor().submit<Data> {
            // The input is taken from the stored WorkSpec by the request's id; the non-null
            // assertion fails the test if the spec is gone.
            WorkManagerImpl.getInstance(stub.app).workDatabase.workSpecDao().getWorkSpec(work.single().id.toString())!!.input
        }.get()
    }

    @Test
    fun aLinesGenerateButtonQueuesItsAudioAndTheWorkersResultShowsOnTheCard() {
        val screen = stub.launchSignedIn(compose)
        val prefs = PreferencesManager(stub.app)
        // The audio service points at the backend's speech path and is made current, so a
        // generated line uses it.
        prefs.saveAudioApiConfigs(
            listOf(AudioApiConfig(id = "tts", name = "配音", baseUrl = stub.servers.backendUrl() + "/drama-speech/v1", apiKey = "sk-test", selectedModel = "tts-1")),
        )
        prefs.saveCurrentAudioApiId("tts")
        val project = repository().createProject("雨夜")
        // The speaker is an alias of the character 哲, whose voice profile is onyx; the stored line
        // later carries onyx, which it can get only through that alias.
        val line = ShotSpeechLine(id = "l1", speaker = "阿哲", text = "雨太大了", pauseAfterMs = 0)
        repository().upsertProject(
            project.copy(
                characters = listOf(DramaCharacter(name = "哲", aliases = listOf("阿哲"), voiceProfileId = "onyx")),
                episodes = listOf(project.episodes.single().copy(shots = listOf(StoryboardShot(id = "s1", title = "雨夜", speechLines = listOf(line))))),
            ),
        )

        screen.click("短剧")
        screen.click("配音")
        screen.waitFor("阿哲：雨太大了")
        // The request preview shows the shot's first line and the audio service it goes to.
        screen.click("请求预览")
        screen.waitFor("雨太大了")
        screen.waitFor("角色：阿哲")
        screen.waitFor("云端服务：配音")
        screen.click("关闭")
        screen.click("生成配音")
        screen.waitFor("单句配音已加入后台队列")

        // The unique work name is derived from the shot id, one queue per shot.
        val input = enqueuedInput(ShortDramaAudioWorker.uniqueWorkName("s1"))
        // Only the line that was clicked is in the request's line ids.
        assertEquals(listOf("l1"), input.getStringArray(ShortDramaAudioWorker.KEY_LINE_IDS)!!.toList())
        // Runs the worker in the test with the exact input the UI enqueued.
        val result = runBlocking {
            ShortDramaAudioWorker(
                stub.app,
                workerParametersOf(input),
            ).doWork()
        }
        assertEquals(androidx.work.ListenableWorker.Result.success(), result)
        // The stage reads the worker's result back and the card shows the line voiced.
        screen.waitFor("已配音")
        val stored = repository().load().projects.single().episodes.single().shots.single().speechLines.single()
        // The stored line is marked completed and has the voice profile resolved from the alias.
        assertEquals("completed" to "onyx", stored.audioStatus to stored.voiceProfileId)
    }

    @Test
    fun theSubtitlesAreSavedWhereThePickerPointsAndTheExportIsQueuedForTheWorker() {
        val screen = stub.launchSignedIn(compose)
        val project = repository().createProject("雨夜")
        // A non-empty file at the shot's result path, so the shot reads as having a finished
        // video.
        val video = File(stub.app.filesDir, "s1.mp4").apply { writeBytes(ByteArray(16) { 1 }) }
        val shot = StoryboardShot(id = "s1", title = "相遇", dialogue = "林夏：走吧", resultVideoPath = video.absolutePath, status = "completed")
        val episode = project.episodes.single()
        // The SRT as a merge leaves it beside the episode.
        val srt = SubtitleEngine.writeEpisodeSrt(stub.app, episode.id, listOf(shot), mapOf("s1" to 2000L))
        repository().upsertProject(project.copy(episodes = listOf(episode.copy(shots = listOf(shot), subtitlePath = srt))))

        screen.click("短剧")
        screen.click("成片")
        screen.click("导出字幕")
        // Export starts a create-document picker; its suggested title joins the project name and
        // the episode title with an underscore, plus .srt.
        val picker = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals("雨夜_${episode.title}.srt", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        val target = File(stub.app.cacheDir, "exported.srt")
        // Returning a file URI as the picker's result makes the app write the SRT there.
        shadowOf(screen.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        // The exported file must match the episode's SRT byte for byte as text.
        screen.waitUntil { target.exists() && target.readText() == File(srt).readText() }

        // The first button opens the export dialog; the second node with the same text, at index
        // 1, confirms it.
        screen.click("开始导出")
        screen.waitFor("导出成片")
        screen.click("开始导出", index = 1)
        // The export's unique name joins the project and episode ids.
        val input = enqueuedInput("drama_export_${project.id}_${episode.id}")
        // The request carries the project, the episode and the publish preset.
        assertEquals(listOf(project.id, episode.id, "publish"), listOf("project_id", "episode_id", "preset").map { input.getString(it) })
    }
}
