/*
 * Drives the short-drama tab end to end with the app launched against the backend rule, and checks
 * each step against what VideoProjectRepository reads from disk. The single test runs in a fixed
 * order: create a project, add an episode, rename it, edit its settings, then delete it. Each
 * click waits for a label before the next one, so the UI has settled before it is used again.
 */
package com.calsatec.drama

import com.calsatec.data.VideoProjectRepository
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launchSignedIn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Without the screen-size qualifier: a text field in a dialog never idles under Robolectric with
// one (robolectric/robolectric#8460).
@Config(qualifiers = "xxhdpi")
@RunWith(RobolectricTestRunner::class)
class ShortDramaScreenTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    /**
     * RuleChain makes the backend rule the outer one, so it is set up before the compose rule
     * launches anything and torn down after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun projectIsCreatedRenamedEditedGivenAnEpisodeAndDeletedFromTheTab() {
        val screen = stub.launchSignedIn(compose)
        screen.click("短剧")
        screen.waitFor("尚未创建项目")

        screen.click("新建项目")
        screen.type("项目名称", "雨夜重逢")
        screen.click("创建")
        screen.waitFor("第1集")
        // A new repository instance reads the saved workspace, so this checks what was written to
        // disk rather than what the screen holds in memory.
        assertEquals(listOf("雨夜重逢"), VideoProjectRepository(stub.app).load().projects.map { it.title })

        screen.click("新增剧集")
        screen.waitFor("第2集")

        screen.click("当前短剧项目")
        screen.click("重命名当前项目")
        // The field holds the current title, so its placeholder is hidden.
        compose.onNode(hasSetTextAction()).performTextReplacement("雨夜再会")
        screen.click("保存")
        screen.waitFor("雨夜再会")
        assertEquals(listOf("雨夜再会"), VideoProjectRepository(stub.app).load().projects.map { it.title })

        compose.onNodeWithContentDescription("编辑项目").performClick()
        screen.type("目标平台", "抖音")
        screen.type("单集时长（秒）", "0")
        screen.click("保存")
        // Saving the edit shows no label to wait for, so the test polls the repository until the
        // platform is stored. Only then is the duration check meaningful.
        screen.waitUntil { VideoProjectRepository(stub.app).load().projects.single().targetPlatform == "抖音" }
        // A duration below one second is raised to one.
        assertEquals(1, VideoProjectRepository(stub.app).load().projects.single().targetEpisodeDurationSeconds)

        screen.click("当前短剧项目")
        screen.click("删除当前项目")
        screen.click("确认删除")
        screen.waitFor("尚未创建项目")
        // After deletion the stored project list must be empty, not merely hidden from the tab.
        assertEquals(emptyList<String>(), VideoProjectRepository(stub.app).load().projects)
    }
}
