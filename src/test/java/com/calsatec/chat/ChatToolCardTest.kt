package com.calsatec.chat

import com.calsatec.data.PreferencesManager
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.openChatTyping
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In a JVM of its own: after some of ChatScreenTest's tests in the same process the card does not show. */
@RunWith(RobolectricTestRunner::class)
class ChatToolCardTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    // The reply's generation card is confirmed on the server and shows as confirmed.
    @Test
    fun generationCardIsConfirmed() {
        val screen = stub.openChatTyping(compose, "画一只猫的图")
        screen.click("↑")
        screen.waitFor("确认生成", 30_000)
        screen.click("确认生成")
        screen.waitFor("已确认，正在生成", 30_000)
        assertEquals("confirmed", PreferencesManager(stub.app).chatConversations.single().toolCalls.single().status)
    }
}
