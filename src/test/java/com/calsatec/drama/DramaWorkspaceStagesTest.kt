/*
 * Walks the drama workspace's script, asset and storyboard stages through the Compose UI after a
 * signed-in launch, checking each outcome in the stored project. Data is seeded through
 * VideoProjectRepository and PreferencesManager, and the UI is driven by visible labels. Each
 * stored result is awaited with waitUntil before asserting. Tests cover analysing a script into a
 * draft and applying it, adding and matching characters and assets, deleting them, queueing a
 * searched shot, and turning a failed-shot selection into a batch whose card follows the stored
 * state.
 */
package com.calsatec.drama

import androidx.work.WorkManager
import com.calsatec.data.PreferencesManager
import com.calsatec.data.ShortDramaBatchWorker
import com.calsatec.data.VideoProjectRepository
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import com.calsatec.model.DramaAnalysisDraft
import com.calsatec.model.DramaCharacter
import com.calsatec.model.DramaAnalysisPromptTemplate
import com.calsatec.model.ProjectAsset
import com.calsatec.model.StoryboardShot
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
 * Only a density qualifier by default; tests that need a whole stage on screen override it with a
 * tall size.
 */
@Config(qualifiers = "xxhdpi")
@RunWith(RobolectricTestRunner::class)
class DramaWorkspaceStagesTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private fun repository() = VideoProjectRepository(stub.app)

    /**
     * Reads the single episode fresh from storage and throws unless there is exactly one project
     * with one episode.
     */
    private fun episode() = repository().load().projects.single().episodes.single()

    // A tall screen holds the whole script stage; its dialogs have no text field (see ShortDramaScreenTest).
    @Config(qualifiers = "w360dp-h1600dp-xxhdpi")
    @Test
    fun scriptIsAnalysedByTheAccountsChatModelSavedAsADraftAndAppliedAsShotsAndAVersion() {
        // The workspace belongs to the signed-in account, so it is filled after sign-in.
        val screen = stub.launchSignedIn(compose)
        val prefs = PreferencesManager(stub.app)
        // A single prompt template, so 选择 picks this one.
        prefs.saveDramaAnalysisPromptTemplates(listOf(DramaAnalysisPromptTemplate(id = "t", name = "拆镜头", content = "把剧本拆成镜头")))
        val project = repository().createProject("雨夜")
        // The script has a title line, one action line and one spoken line; the analysis checked
        // below yields two shots from it.
        repository().updateEpisode(project.id, project.episodes.single().id) { it.copy(script = "《雨夜》\n林夏推门走进雨里。\n林夏：你还在等我吗？") }
        screen.click("短剧")
        screen.click("剧本")
        screen.waitFor("原始剧本")
        // The account's server-managed chat model, which the sign-in sync stores, analyses the script.
        screen.waitUntil { prefs.getCurrentChatApi()?.isServerManagedChatApi() == true }
        screen.click("AI 分析剧本")
        screen.click("选择")
        screen.waitFor("分析结果预览")
        screen.click("保存")
        // Saving keeps the result only as a draft; the shots change in a separate step when 应用 is
        // pressed.
        screen.waitUntil { episode().analysisDrafts.isNotEmpty() }
        assertEquals(listOf(2), episode().analysisDrafts.map { it.shots.size })

        screen.click("应用")
        screen.waitUntil { episode().shots.isNotEmpty() }
        val applied = episode()
        assertEquals(listOf("林夏推门走进雨里。", "林夏说话的近景"), applied.shots.map { it.visualPrompt })
        assertEquals("雨夜", applied.title)
        // Applying records exactly one script version and makes it the current one.
        assertEquals(listOf(applied.currentScriptVersionId), applied.scriptVersions.map { it.id })
    }

    @Test
    fun charactersAndAssetsAreAddedAndMatchedToTheShots() {
        val screen = stub.launchSignedIn(compose)
        val project = repository().createProject("雨夜")
        repository().updateEpisode(project.id, project.episodes.single().id) {
            it.copy(shots = listOf(StoryboardShot(id = "s1", order = 0, visualPrompt = "林夏走进旧仓库")))
        }
        screen.click("短剧")
        screen.click("素材")
        screen.click("添加人物")
        screen.type("角色名", "林夏")
        screen.click("保存")
        screen.waitUntil { repository().load().projects.single().characters.map { it.name } == listOf("林夏") }

        screen.click("场景")
        screen.click("添加素材")
        screen.type("Name", "旧仓库")
        screen.click("保存")
        screen.waitUntil { repository().load().projects.single().projectAssets.map { it.name } == listOf("旧仓库") }

        // Matching proposes two writes, one for the character and one for the asset. Confirming
        // rewrites the prompt with @ mentions and links the character's id to the shot.
        screen.click("匹配项目素材")
        screen.click("确认写入（2）")
        screen.waitUntil { episode().shots.single().characterIds.isNotEmpty() }
        val shot = episode().shots.single()
        assertEquals("@林夏 走进@旧仓库", shot.visualPrompt)
        assertEquals(repository().load().projects.single().characters.map { it.id }, shot.characterIds)
    }

    // Each removal is read back from the file: save() used to merge the removed ids back in.
    @Config(qualifiers = "w360dp-h1600dp-xxhdpi")
    @Test
    fun aDeletedCharacterAndAssetAndTheShotsADraftReplacesStayGoneFromTheFile() {
        val screen = stub.launchSignedIn(compose)
        val project = repository().createProject("雨夜")
        repository().upsertCharacter(project.id, DramaCharacter(id = "c1", name = "林夏"))
        repository().upsertProjectAsset(project.id, ProjectAsset(id = "a1", name = "旧仓库", category = "scene"))
        repository().updateEpisode(project.id, project.episodes.single().id) {
            it.copy(shots = listOf(StoryboardShot(id = "old")), analysisDrafts = listOf(DramaAnalysisDraft(id = "d1", name = "草稿", shots = listOf(StoryboardShot(id = "new")))))
        }
        screen.click("短剧")
        screen.click("素材")
        // The same delete flow runs for characters and then scenes: the icon described as 删除 opens
        // a dialog whose 删除 button confirms.
        for (category in listOf("人物", "场景")) {
            screen.click(category)
            screen.waitUntil { compose.onAllNodesWithContentDescription("删除").fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithContentDescription("删除")[0].performSemanticsAction(SemanticsActions.OnClick)
            screen.click("删除")
        }
        screen.waitUntil { repository().load().projects.single().let { it.characters.isEmpty() && it.projectAssets.isEmpty() } }
        screen.click("剧本")
        // Applying the stored draft replaces the old shot with the draft's new one and sets a
        // current script version.
        screen.click("应用")
        screen.waitUntil { episode().currentScriptVersionId.isNotEmpty() }
        assertEquals(listOf("new"), episode().shots.map { it.id })
    }

    @Config(qualifiers = "w411dp-h2400dp-xxhdpi")
    @Test
    fun aSearchedShotsGenerateButtonQueuesThatShotAloneAsABatch() {
        val screen = stub.launchSignedIn(compose)
        val project = repository().createProject("雨夜")
        repository().updateEpisode(project.id, project.episodes.single().id) {
            it.copy(shots = listOf(StoryboardShot(id = "s1", order = 0, visualPrompt = "林夏走进旧仓库"), StoryboardShot(id = "s2", order = 1, visualPrompt = "雨夜街头")))
        }

        screen.click("短剧")
        screen.click("分镜")
        // The search keeps the matching shot, whose button then stands first.
        screen.type("搜索镜头", "雨夜")
        screen.waitFor("找到 1 / 2 个镜头")
        screen.click("生成视频")
        screen.waitUntil { repository().load().batches.isNotEmpty() }
        val batch = repository().load().batches.single()
        // The account's video model is the one the workspace uses.
        assertEquals(listOf("s2") to PreferencesManager(stub.app).preferredMotionApi()?.id, batch.shotIds to batch.apiConfigId)
    }

    // Tall enough for the batch button under the shot cards.
    @Config(qualifiers = "w411dp-h2400dp-xxhdpi")
    @Test
    fun theFailedChipSelectsOnlyTheFailedShotsAndTheSelectionBecomesOneBatchWhoseCardFollowsTheWorker() {
        val screen = stub.launchSignedIn(compose)
        val project = repository().createProject("雨夜")
        repository().updateEpisode(project.id, project.episodes.single().id) {
            it.copy(shots = listOf(StoryboardShot(id = "s1", order = 0, status = "failed"), StoryboardShot(id = "s2", order = 1, status = "completed", selected = true)))
        }

        screen.click("短剧")
        screen.click("分镜")
        // The chip replaces the selection: s2, selected beforehand, is cleared and only the failed
        // s1 remains.
        screen.click("仅失败")
        screen.waitUntil { episode().shots.filter { it.selected }.map { it.id } == listOf("s1") }

        // The button label counts the selected shots; the first batch is named 批次1.
        screen.click("创建生成批次 (1)")
        screen.waitUntil { repository().load().batches.isNotEmpty() }
        val batch = repository().load().batches.single()
        assertEquals(listOf("s1") to "批次1", batch.shotIds to batch.name)

        // The worker's end, which WorkManager never reaches under Robolectric: the batch stored as
        // completed and its work over. The card follows without leaving the stage.
        screen.waitFor("排队中")
        repository().updateBatch(batch.id) { it.copy(status = "completed") }
        WorkManager.getInstance(stub.app).cancelUniqueWork(ShortDramaBatchWorker.uniqueWorkName(batch.id))
        screen.waitUntil { !screen.has("排队中") }
        // With the batch stored as completed and its unique work cancelled, the card drops the
        // queued label and shows no refresh button.
        assertEquals(false to "completed", screen.has("刷新结果") to repository().load().batches.single().status)
    }
}
