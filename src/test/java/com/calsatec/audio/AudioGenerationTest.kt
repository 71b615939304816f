/*
 * Robolectric tests of the audio tab against the stub backend. They cover choosing a model and its
 * formats, filtering and previewing voices, and a full generate, play, save, add-to-library and
 * delete flow. They also check that blank text is refused and test filterAudioVoices on its own.
 * openAudioTab signs in, opens the 音频 tab and waits for a voice name to know the voice list has
 * loaded.
 */
package com.calsatec.audio

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import com.calsatec.model.AudioVoicePreset
import com.calsatec.stubs.AssetArea
import com.calsatec.stubs.AudioArea
import com.calsatec.stubs.ModelCatalogue
import com.calsatec.testing.Screen
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launchSignedIn
import com.calsatec.ui.screens.filterAudioVoices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import com.google.gson.JsonArray

@RunWith(RobolectricTestRunner::class)
class AudioGenerationTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Before
    fun anyAudioPlays() {
        // Every MediaPlayer source reports a 1500 ms duration with no preparation delay, so
        // playback can start without real media.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1500, 0) }
    }

    private fun openAudioTab(): Screen = stub.launchSignedIn(compose).also {
        it.click("音频")
        it.waitFor("晓晓")
    }

    /**
     * Waits for a text with the prefix and returns the first match, for texts that end in a task
     * id or a count.
     */
    private fun Screen.textStartingWith(prefix: String): String {
        waitUntil { texts().any { it.startsWith(prefix) } }
        return texts().first { it.startsWith(prefix) }
    }

    @Test
    fun aModelPickedFromTheListBringsItsFormats() {
        // Adds a second audio model that offers only mp3 and has a per-use price, next to the
        // stub's existing model.
        stub.backend.models().add(ModelCatalogue.model("stub-tts-hd", "audio", "Stub Speech HD").apply {
            getAsJsonObject("capabilities").add("formats", JsonArray().apply { add("mp3") })
            getAsJsonObject("pricing").addProperty("baseCredits", 1.0)
        })
        val screen = openAudioTab()
        // Both models stand under their group's heading, each with its price per use.
        assertTrue(screen.has("本地替身") && screen.has("wav") && !screen.has("mp3"))
        // Two texts ending in /次 means both models show a price.
        assertEquals(2, screen.texts().count { it.endsWith("/次") })
        screen.click("Stub Speech HD")
        screen.waitFor("mp3")
        // Picking the new model replaces the format list instead of adding to it.
        assertFalse(screen.has("wav"))
    }

    @Test
    fun chooseAVoiceByGenderAndPreviewIt() {
        val screen = openAudioTab()
        screen.click("分类")
        screen.click("男")
        // Choosing 男 hides the female voice 晓晓; filtering by en-US next also hides 云希.
        screen.waitUntil { !screen.has("晓晓") }
        assertTrue(screen.has("云希") && screen.has("Ryan"))
        screen.click("en-US")
        screen.waitUntil { !screen.has("云希") }
        assertTrue(screen.has("Ryan"))

        // The first preview button is triggered through its semantics action.
        compose.onAllNodesWithContentDescription("试听音色")[0].performSemanticsAction(SemanticsActions.OnClick)
        screen.waitUntil { compose.onAllNodesWithContentDescription("停止试听").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun generateSpeechThenPlaySaveAddToLibraryAndDeleteFromHistory() {
        val screen = openAudioTab()
        screen.type("输入需要转换成语音的文字", "你好，世界")
        screen.click("生成语音")
        // The id after the prefix is kept to compare with the asset's source task later.
        val taskId = screen.textStartingWith("任务已提交：").removePrefix("任务已提交：")

        // The history header includes a count, so it is found by prefix.
        screen.click(screen.textStartingWith("历史记录（1"))
        screen.waitFor("播放")
        screen.click("播放")
        screen.waitFor("停止")

        screen.click("保存")
        screen.waitFor("已保存到音乐文件夹")

        screen.click("加入素材库")
        screen.waitFor("已加入网站素材库")
        // single() also checks that exactly one asset was added.
        val asset = stub.backend.area(AssetArea::class.java).all().single()
        assertEquals(taskId, asset.sourceTaskId)
        assertEquals("音频", asset.category)

        screen.click("删除")
        screen.waitFor("任务已删除")
        assertTrue(stub.backend.area(AudioArea::class.java).tasks.isEmpty())
        // The row's rename action disappearing shows the entry has left the list.
        screen.waitUntil { !screen.has("重命名") }
    }

    @Test
    fun blankTextIsRefusedBeforeAnyTask() {
        val screen = openAudioTab()
        screen.click("生成语音")
        screen.waitFor("请输入需要转换成语音的文字")
        assertTrue(screen.texts().none { it.startsWith("任务已提交") })
    }

    @Test
    fun voiceFilterMatchesGenderAndLanguageExactlyAndQueryIgnoringCase() {
        val voices = listOf(
            AudioVoicePreset("a", "Emma", "女", "温柔", language = "en-US"),
            AudioVoicePreset("b", "Ryan", "男", "calm", language = "en-US"),
            AudioVoicePreset("c", "云希", "男", "沉稳", language = "zh-CN"),
        )
        // Gender must match exactly: 男 keeps b and c, in input order.
        assertEquals(listOf("b", "c"), filterAudioVoices(voices, "男", "", "").map { it.voiceId })
        assertEquals(listOf("b"), filterAudioVoices(voices, "男", "en-US", "").map { it.voiceId })
        // " CALM", with a leading space and in capitals, still finds b, whose description is
        // "calm".
        assertEquals(listOf("b"), filterAudioVoices(voices, "", "", " CALM").map { it.voiceId })
        // No voice is both 女 and zh-CN, so the result is empty.
        assertFalse(filterAudioVoices(voices, "女", "zh-CN", "").isNotEmpty())
    }
}
