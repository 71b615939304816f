package com.calsatec.start

import com.calsatec.data.PreferencesManager
import com.calsatec.testing.Screen
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launch
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): launches MainActivity from the launcher intent under Robolectric, pointed at
 * the backend stand-in, and prints what the screen shows at each step: the sign-in screen, the
 * agreement after signing in with an account registered on the stand-in, and the main screen.
 * Not a test (Surefire runs it only when named with -Dtest=AppStart).
 * Settings: -Dstart.email, -Dstart.password (the account registered on the stand-in).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private fun show(step: String, screen: Screen) {
        println("== $step ==")
        screen.texts().forEach { println("  $it") }
    }

    @Test
    fun start() {
        val email = System.getProperty("start.email", "demo@example.com")
        val password = System.getProperty("start.password", "password123")
        stub.backend.setEmailVerificationEnabled(false)
        stub.backend.createAccount(email, password, "演示账号")
        stub.backend.addAnnouncement("start-welcome", "本地替身公告", "这条公告来自本地的后端替身（stubs/）。")
        println("Backend stand-in: ${stub.servers.backendUrl()} (account $email registered)")

        val screen = Screen(compose, stub.launch().get())
        screen.waitFor("邮箱或手机号")
        show("launch: account route", screen)

        screen.type("请输入账号", email)
        screen.type("请输入密码", password)
        screen.click("登录", index = 1)
        screen.waitFor("同意并继续使用")
        show("signed in as ${PreferencesManager(stub.app).getAppAccountSession()?.user?.email}: main route with the agreement", screen)

        screen.click("同意并继续使用")
        screen.waitFor("本地替身公告")
        show("main screen with the remote announcement", screen)

        screen.click("知道了")
        screen.waitUntil { !screen.has("本地替身公告") }
        show("main screen", screen)
    }
}
