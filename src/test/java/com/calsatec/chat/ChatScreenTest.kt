package com.calsatec.chat

import com.calsatec.data.AppAccountApi
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import com.calsatec.model.ChatConversation
import com.calsatec.model.ChatConversationMessage
import com.calsatec.stubs.ChatArea
import com.calsatec.testing.Screen
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launch
import com.calsatec.testing.launchSignedIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private fun signIn(): PreferencesManager {
        stub.backend.createAccount("user@example.com", "password123", "测试用户")
        val prefs = PreferencesManager(stub.app)
        runBlocking { AppAccountApi.login(prefs, "user@example.com", "password123").getOrThrow() }
        prefs.acceptLegalDocuments("2026-08-04")
        return prefs
    }

    // The name dialogs (new, rename) hold a text field in an AlertDialog, which does not get idle
    // under Robolectric; the conversations are stored before the start instead.
    @Test
    fun conversationsAreSwitchedAndDeleted() {
        val prefs = signIn()
        prefs.saveChatConversations(listOf(
            ChatConversation(id = "a", name = "项目讨论", updatedAt = 2_000L, messages = listOf(ChatConversationMessage("m1", "user", "第一条"))),
            ChatConversation(id = "b", name = "周报", updatedAt = 1_000L)
        ))
        prefs.saveCurrentChatConversationId("b")
        val screen = Screen(compose, stub.launch().get())
        screen.click("对话")
        screen.waitFor("周报")

        screen.click("对话管理")
        screen.click("项目讨论")
        screen.waitFor("第一条")
        assertEquals("a", PreferencesManager(stub.app).getCurrentChatConversationId())

        screen.click("对话管理")
        screen.click("删除", index = 1)
        screen.waitFor("删除对话")
        screen.click("删除")
        screen.waitUntil { PreferencesManager(stub.app).chatConversations.size == 1 }
        assertEquals(listOf("项目讨论"), PreferencesManager(stub.app).chatConversations.map { it.name })
        assertEquals("a", PreferencesManager(stub.app).getCurrentChatConversationId())
    }

    @Test
    fun serverConversationIsSyncedAndShowsTheReply() {
        val screen = stub.launchSignedIn(compose)
        runBlocking {
            UnifiedAppApi.submitChat(
                PreferencesManager(stub.app), "chat-model", "", "", "网站对话", "", "req-web",
                "你好", emptyList(), emptyList(), "auto", true
            ) {}.getOrThrow()
        }
        screen.click("对话")
        screen.waitFor("同步当前对话")
        screen.click("同步当前对话")
        screen.click("对话管理")
        screen.waitFor("网站对话")
        screen.click("网站对话")
        screen.waitFor(ChatArea.replyTo("你好"))
    }
}
