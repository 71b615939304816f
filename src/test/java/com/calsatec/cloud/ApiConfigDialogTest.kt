/*
 * Robolectric tests that put ApiConfigDialog straight into the signed-in activity and then read
 * back what it stored through PreferencesManager. Each test passes the dialog the same
 * PreferencesManager it later queries, so saved configs, categories and capabilities can be
 * checked without leaving the screen. The first test takes a custom chat config through its whole
 * life: required-field check, model fetch, connection test, manual model type, save, use and
 * delete. The second seeds an image config and sets its ratios and resolution by hand.
 */
package com.calsatec.cloud

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ApiConfig
import com.calsatec.settings.advanceUntil
import com.calsatec.settings.shows
import com.calsatec.settings.typeInDialog
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launchSignedIn
import com.calsatec.ui.screens.ApiConfigDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * 图片与对话服务: the config list and its add/edit dialog, opened directly: the settings entry stays behind the
 * licence server's purchase config, which the stand-in refuses.
 */
// With the screen-size qualifier a text field in a dialog idles under Robolectric (robolectric/robolectric#8460).
@Config(qualifiers = "xxhdpi")
@RunWith(RobolectricTestRunner::class)
class ApiConfigDialogTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun aConfigIsAddedWithItsModelsUsedAndDeleted() {
        val screen = stub.launchSignedIn(compose)
        val prefs = PreferencesManager(stub.app)
        (screen.activity as ComponentActivity).setContent { ApiConfigDialog(prefs) {} }
        screen.click("对话服务")
        screen.click("添加服务")
        // Saving with every field empty must show the required-field error before anything is
        // typed.
        screen.click("保存")
        screen.waitFor("请填写所有必填项")
        typeInDialog(compose, 0, "替身服务")
        // The spaces around the address make the later baseUrl check prove that the stored address
        // is trimmed.
        typeInDialog(compose, 1, " ${stub.servers.upstreamUrl()} ")
        typeInDialog(compose, 2, "sk-test")
        screen.click("获取模型列表")
        compose.advanceUntil { compose.shows("gpt-4o-mini") }
        screen.click("gpt-4o-mini")
        screen.waitFor("已选：gpt-4o-mini")
        screen.click("测试连接")
        compose.advanceUntil { compose.shows("✅ 连接成功") }
        // An unclassified model is given a type by hand; the choice is kept for this service address.
        screen.click("text-embedding-3-small")
        screen.click("对话模型")
        screen.waitFor("已将 text-embedding-3-small 设为对话模型")
        assertEquals("chat", prefs.getManualModelCategories(stub.servers.upstreamUrl())["text-embedding-3-small"])
        screen.click("保存")
        screen.waitFor("替身服务")
        // Signing in also stores server-managed configs, so the custom one is the only config with
        // serverManaged false.
        val config = PreferencesManager(stub.app).getApiConfigs().single { !it.serverManaged }
        assertEquals(stub.servers.upstreamUrl(), config.baseUrl)
        assertEquals("gpt-4o-mini", config.selectedModel)
        // The embedding model stays in the list because it was given the chat type by hand.
        assertTrue(config.modelList.containsAll(listOf("gpt-4o-mini", "text-embedding-3-small")))

        screen.click("使用")
        screen.waitFor("使用中")
        assertEquals(config.id, PreferencesManager(stub.app).getCurrentChatApiId())
        screen.click("删除")
        // Index 1 is the second "删除" on screen, the confirmation after the row's own button.
        screen.click("删除", 1)
        screen.waitFor("暂无服务，请添加")
        val left = PreferencesManager(stub.app).getApiConfigs()
        assertTrue(left.none { it.id == config.id })
        // The first chat config left becomes the current one.
        assertEquals(left.first { it.type == "chat" }.id, PreferencesManager(stub.app).getCurrentChatApiId())
    }

    @Test
    fun anImageConfigsCapabilitiesAreSetByHand() {
        val screen = stub.launchSignedIn(compose)
        val prefs = PreferencesManager(stub.app)
        val base = stub.servers.upstreamUrl()
        prefs.saveApiConfigs(listOf(ApiConfig(id = "i1", name = "替身图片", baseUrl = base, apiKey = "sk-test", type = "image", selectedModel = "gpt-image-1")))
        (screen.activity as ComponentActivity).setContent { ApiConfigDialog(prefs) {} }
        screen.click("手动设置")
        screen.waitFor("手动设置模型能力")
        // The taps go 9:16 then 1:1, but both the summary and the stored list read 1:1, 9:16, so
        // the order comes from the dialog and not from the taps.
        listOf("9:16", "1:1", "高清 2K").forEach { screen.click(it) }
        screen.click("保存能力")
        screen.waitFor("比例：1:1 9:16  清晰度：高清 2K")
        assertEquals(listOf("1:1", "9:16") to listOf("高清 2K"), PreferencesManager(stub.app).getDetectedCapabilities(base, "gpt-image-1"))
    }
}
