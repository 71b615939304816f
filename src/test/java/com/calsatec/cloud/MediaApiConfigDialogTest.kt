/*
 * Tests the media-service dialog through its UI. VideoApiConfigDialog is set as the whole content
 * of a signed-in activity, then a video service and an audio service are each added by typing into
 * the dialog's fields and clicking its buttons. After saving, each test checks the stored config
 * and that it became current.
 */
package com.calsatec.cloud

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.calsatec.data.PreferencesManager
import com.calsatec.settings.advanceUntil
import com.calsatec.settings.shows
import com.calsatec.settings.typeInDialog
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launchSignedIn
import com.calsatec.ui.screens.VideoApiConfigDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * 视频与音频服务: the media config dialog, opened directly: the settings entry stays behind the licence server's
 * purchase config, which the stand-in refuses.
 */
// With the screen-size qualifier a text field in a dialog idles under Robolectric (robolectric/robolectric#8460).
@Config(qualifiers = "xxhdpi")
@RunWith(RobolectricTestRunner::class)
class MediaApiConfigDialogTest {
    /**
     * Both rules are plain fields so the RuleChain below can order them; only the chain is
     * annotated.
     */
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun aVideoServiceIsAddedWithAFetchedModelAndBecomesCurrent() {
        // Signs in first, then replaces the activity's content with the dialog alone. The empty
        // lambda ignores the dismiss call.
        val screen = stub.launchSignedIn(compose)
        val prefs = PreferencesManager(stub.app)
        (screen.activity as ComponentActivity).setContent { VideoApiConfigDialog(prefs) {} }
        screen.waitFor("暂无视频服务，请添加")
        screen.click("添加视频服务")
        // Field indexes 0, 1 and 2 are the name, the base URL and the key, in the dialog's order.
        typeInDialog(compose, 0, "替身视频")
        typeInDialog(compose, 1, stub.servers.upstreamUrl())
        typeInDialog(compose, 2, "sk-test")
        screen.click("获取视频模型列表")
        // The model list is fetched asynchronously, so time is advanced until sora-2 appears.
        compose.advanceUntil { compose.shows("sora-2") }
        screen.click("sora-2")
        screen.waitFor("已选：sora-2")
        screen.click("保存")
        // The in-use label confirms that the saved service became current.
        screen.waitFor("使用中")

        val config = prefs.getMotionApiConfigs().single()
        assertEquals(listOf("替身视频", stub.servers.upstreamUrl(), "sora-2"), listOf(config.name, config.baseUrl, config.selectedModel))
        assertEquals(config.id, prefs.getCurrentMotionApiId())
    }

    @Test
    fun anAudioServiceFetchesItsVoicePresetsWithItsModel() {
        val screen = stub.launchSignedIn(compose)
        val prefs = PreferencesManager(stub.app)
        (screen.activity as ComponentActivity).setContent { VideoApiConfigDialog(prefs) {} }
        // The audio tab sits in the same dialog as the video services.
        screen.click("🎵 音频服务")
        screen.click("添加音频服务")
        typeInDialog(compose, 0, "替身语音")
        typeInDialog(compose, 1, stub.servers.upstreamUrl())
        typeInDialog(compose, 2, "sk-test")
        screen.click("获取音频模型列表")
        // The model is guessed from the list and its voices are fetched with it.
        compose.advanceUntil { compose.shows("已获取 3 个预设音色") }
        assertTrue(compose.shows("tts-1 nova"))
        // Refetching by hand gives the same three presets, and those are what get saved.
        screen.click("获取预设音色（供分镜人物选择）")
        compose.advanceUntil { compose.shows("已获取 3 个预设音色") }
        screen.click("保存")
        screen.waitFor("使用中")
        val config = prefs.getAudioApiConfigs().single()
        assertEquals("tts-1", config.voicePresetModel)
        assertEquals(listOf("alloy", "nova", "onyx"), config.voicePresets.map { it.voiceId })
    }
}
