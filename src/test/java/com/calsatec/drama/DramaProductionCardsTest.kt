/*
 * Tests single short-drama composables on a signed-in activity. Each test writes a project or
 * batch into VideoProjectRepository, sets one card as the activity's content, and holds the
 * workspace in remembered state that the card's change callback replaces. Every action is then
 * checked twice: on screen after recomposition, and in the repository, which each action writes
 * through. The three cards are the batch card, which pauses and resumes through WorkManager, the
 * shot card's candidate videos and the timeline clips.
 */
package com.calsatec.drama

import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.calsatec.data.ShortDramaBatchWorker
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.EpisodeTimelineClip
import com.calsatec.model.ShotVideoCandidate
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoWorkspace
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launchSignedIn
import com.calsatec.ui.screens.BatchCardItem
import com.calsatec.ui.screens.ShortDramaTimelineClipItem
import com.calsatec.ui.screens.SimpleStoryboardShotCard
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The batch card and the storyboard shot card, shown on the signed-in activity on their own.
 */
@RunWith(RobolectricTestRunner::class)
class DramaProductionCardsTest {
    /**
     * Plain fields ordered by the RuleChain: the stub rule wraps the compose rule.
     */
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun aRunningBatchPausesAndResumesThroughItsWorker() {
        val screen = stub.launchSignedIn(compose)
        val repository = VideoProjectRepository(stub.app)
        val project = repository.createProject("雨夜")
        val episode = project.episodes.single()
        repository.upsertProject(project.copy(episodes = listOf(episode.copy(shots = listOf(StoryboardShot(id = "s1"))))))
        // A batch saved as processing shows as generating before anything is clicked.
        repository.saveBatch(VideoGenerationBatch(id = "b1", projectId = project.id, episodeId = episode.id, name = "批次1", shotIds = listOf("s1"), status = "processing"))
        val workManager = WorkManager.getInstance(stub.app)
        (screen.activity as androidx.activity.ComponentActivity).setContent {
            val workspace = remember { mutableStateOf(repository.load()) }
            // BatchCardItem returns an item builder that is called with the LazyItemScope and an
            // index.
            val item = BatchCardItem(
                workspace.value.batches, workspace.value.projects.single().episodes.single().shots,
                remember { mutableStateOf(setOf("b1")) }, { w: VideoWorkspace -> workspace.value = w }, repository, workManager,
                project, remember { mutableStateOf<String?>(null) }, remember { mutableStateOf<String?>(null) },
            )
            LazyColumn { items(workspace.value.batches.size) { index -> item(this, index) } }
        }
        screen.waitFor("生成中")

        screen.click("暂停")
        screen.waitFor("已暂停")
        // Pausing stores a paused message on the batch, not only a label on screen.
        assertEquals("任务已暂停", repository.load().batches.single().lastMessage)

        screen.click("继续生成")
        screen.waitFor("排队中")
        // Resuming enqueues the batch's unique work, which stays enqueued here.
        val work = workManager.getWorkInfosForUniqueWork(ShortDramaBatchWorker.uniqueWorkName("b1")).get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
    }

    @Test
    fun aShotCardAdoptsOneCandidateAndDiscardsAnother() {
        val screen = stub.launchSignedIn(compose)
        val repository = VideoProjectRepository(stub.app)
        val project = repository.createProject("雨夜")
        val episode = project.episodes.single()
        // Two one-byte files serve as the candidates' video paths; candidate c0 starts adopted and
        // is the shot's result.
        val files = listOf("a", "b").map { File(stub.app.filesDir, "$it.mp4").apply { writeBytes(byteArrayOf(1)) } }
        val shot = StoryboardShot(
            id = "s1", title = "雨中相遇", visualPrompt = "雨夜街头", status = "completed",
            videoCandidates = files.mapIndexed { i, f -> ShotVideoCandidate(id = "c$i", label = "候选 ${i + 1}", videoPath = f.absolutePath) },
            adoptedCandidateId = "c0", resultVideoPath = files[0].absolutePath,
        )
        repository.upsertProject(project.copy(episodes = listOf(episode.copy(shots = listOf(shot)))))
        (screen.activity as androidx.activity.ComponentActivity).setContent {
            val workspace = remember { mutableStateOf(repository.load()) }
            SimpleStoryboardShotCard(
                repository = repository, project = workspace.value.projects.single(), episodeId = episode.id,
                shot = workspace.value.projects.single().episodes.single().shots.single(),
                canMoveUp = false, canMoveDown = false, onWorkspaceChanged = { workspace.value = it },
                onMoveUp = {}, onMoveDown = {}, onDuplicate = {}, onDelete = {}, onPreviewImage = {}, onGenerateImage = {},
            )
        }
        screen.waitFor("雨中相遇")
        // The candidates list opens from a button that shows their count, 2.
        screen.click("候选视频 2 个")
        screen.waitFor("候选 1（已采用）")

        screen.click("采用")
        screen.waitFor("候选 2（已采用）")
        // Adopting the second candidate also moves the shot's result path to its file.
        assertEquals(files[1].absolutePath, repository.load().projects.single().episodes.single().shots.single().resultVideoPath)

        // After these two clicks only c0 is stored, so the adopted c1 was discarded.
        screen.click("丢弃", index = 1)
        screen.click("丢弃", index = 2)
        screen.waitUntil { !screen.has("候选 2（已采用）") }
        val stored = repository.load().projects.single().episodes.single().shots.single()
        // The adopted candidate went, so the one left is adopted in its place.
        assertEquals(listOf("c0") to "c0", stored.videoCandidates.map { it.id } to stored.adoptedCandidateId)
    }

    @Test
    fun timelineClipsTakeATransitionAndMoveInTheStoredTimeline() {
        val screen = stub.launchSignedIn(compose)
        val repository = VideoProjectRepository(stub.app)
        val project = repository.createProject("雨夜")
        val shots = listOf(StoryboardShot(id = "s1", order = 0, title = "相遇"), StoryboardShot(id = "s2", order = 1, title = "告别"))
        repository.upsertProject(project.copy(episodes = listOf(project.episodes.single().copy(shots = shots))))
        (screen.activity as androidx.activity.ComponentActivity).setContent {
            val workspace = remember { mutableStateOf(repository.load()) }
            val stored = workspace.value.projects.single()
            val episode = stored.episodes.single()
            // With no stored timeline, one clip per shot is built in shot order, s1 then s2.
            val clips = episode.outputTimeline.ifEmpty { episode.shots.map { EpisodeTimelineClip(shotId = it.id) } }
            // The clip list is passed in three forms, the last as a mutable copy. The builder is
            // called per index as in the batch test.
            val item = ShortDramaTimelineClipItem(
                clips, episode.shots.associateBy { it.id }, clips, clips.toMutableList(), repository, stored, episode,
                { w: VideoWorkspace -> workspace.value = w }, remember { mutableStateOf<com.calsatec.model.EpisodeOutputVersion?>(null) }, androidx.compose.runtime.rememberCoroutineScope(),
                stub.app,
            )
            LazyColumn { items(clips.size) { index -> item(this, index) } }
        }
        screen.waitFor("2. 告别")

        // Clicking a clip's title opens its transition choices.
        screen.click("2. 告别")
        screen.click("柔和溶解")
        // The stored timeline is empty until a clip changes, so the test waits for the first
        // write.
        screen.waitUntil { repository.load().projects.single().episodes.single().outputTimeline.isNotEmpty() }
        var timeline = repository.load().projects.single().episodes.single().outputTimeline
        // Only s2 changed: s1 keeps a cut with 0 ms, and s2 gets a dissolve with 350 ms.
        assertEquals(listOf("cut" to 0, "dissolve" to 350), timeline.map { it.transition to it.transitionDurationMs })

        // The move arrows are icons: clicked through their description.
        compose.onAllNodesWithContentDescription("上移")[1].performSemanticsAction(SemanticsActions.OnClick)
        // The numbers in the titles follow the position, so 告别 shows as 1 once it is first.
        screen.waitFor("1. 告别")
        timeline = repository.load().projects.single().episodes.single().outputTimeline
        // The move is stored: s2 now comes before s1.
        assertEquals(listOf("s2", "s1"), timeline.map { it.shotId })
    }
}
