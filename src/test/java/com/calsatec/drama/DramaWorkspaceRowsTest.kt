/*
 * Checks two workspace row actions through the Compose UI after a signed-in launch: deleting the
 * current episode once its confirmation is accepted, and narrowing the asset list with a search
 * term. Data is seeded through the repository before the drama tab opens. Results are read back
 * from storage or from the visible screen.
 */
package com.calsatec.drama

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaCharacter
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launchSignedIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class DramaWorkspaceRowsTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private fun repository() = VideoProjectRepository(stub.app)

    @Test
    fun theCurrentEpisodeIsDeletedFromTheEpisodeRowAfterConfirmation() {
        val screen = stub.launchSignedIn(compose)
        val project = repository().createProject("雨夜")
        // addEpisode adds the second episode, which the test selects by its 第2集 label before
        // deleting it.
        repository().addEpisode(project.id)
        screen.click("短剧")
        screen.click("第2集")
        screen.click("删除当前集")
        screen.waitFor("删除「第2集」及其分镜和本地生成文件？")
        screen.click("删除")
        // If the count never drops to one, the failure carries every visible text on screen to
        // show where the flow stopped.
        runCatching { screen.waitUntil { repository().load().projects.single().episodes.size == 1 } }.onFailure { throw IllegalStateException(screen.texts().toString(), it) }
        assertEquals(listOf("第1集"), repository().load().projects.single().episodes.map { it.title })
    }

    @Test
    fun theAssetSearchKeepsTheMatchingCharacters() {
        val screen = stub.launchSignedIn(compose)
        val project = repository().createProject("雨夜")
        repository().upsertCharacter(project.id, DramaCharacter(id = "c1", name = "林夏"))
        repository().upsertCharacter(project.id, DramaCharacter(id = "c2", name = "周屿"))
        screen.click("短剧")
        screen.click("素材")
        screen.waitFor("周屿")
        screen.type("搜索人物或素材", "林夏")
        // The character that does not match must disappear, while the matching one stays shown.
        screen.waitUntil { !screen.has("周屿") }
        assertFalse(screen.has("周屿"))
        screen.waitFor("林夏")
    }
}
