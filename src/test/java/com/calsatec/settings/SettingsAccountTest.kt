package com.calsatec.settings

import com.calsatec.data.AppAccountApi
import com.calsatec.data.PreferencesManager
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings tab's account page: overview, profile, password, sign-out (B5, B6) and the session it rests on. */
// With the screen-size qualifier a text field in a dialog idles under Robolectric (robolectric/robolectric#8460).
@Config(qualifiers = "xxhdpi")
@RunWith(RobolectricTestRunner::class)
class SettingsAccountTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun nicknameChangeReachesTheServerAndTheHeader() {
        val screen = openSettings(stub, compose)
        screen.click("账号管理")
        screen.click("修改昵称")
        typeInDialog(compose, 0, "新昵称")
        screen.click("确定")
        compose.advanceUntil { !compose.shows("确定") }
        screen.click("\u2039")
        compose.advanceUntil { compose.shows("新昵称") }
        assertEquals("新昵称", PreferencesManager(stub.app).getAppAccountSession()?.user?.displayName)
    }

    @Test
    fun passwordChangeAsksForANewSignIn() {
        val screen = openSettings(stub, compose)
        screen.click("账号管理")
        screen.click("修改密码")
        typeInDialog(compose, 0, "password123")
        typeInDialog(compose, 1, "newpassword1")
        typeInDialog(compose, 2, "newpassword2")
        screen.click("确定")
        compose.advanceUntil { compose.shows("两次输入的新密码不一致") }
        typeInDialog(compose, 2, "newpassword1")
        screen.click("确定")
        compose.advanceUntil { compose.shows("邮箱或手机号") }
        assertNull(PreferencesManager(stub.app).getAppAccountSession())
        assertTrue(runBlocking { AppAccountApi.login(PreferencesManager(stub.app), "user@example.com", "newpassword1") }.isSuccess)
    }

    @Test
    fun signOutReturnsToTheLoginPage() {
        val screen = openSettings(stub, compose)
        screen.click("账号管理")
        screen.click("退出登录")
        screen.waitFor("邮箱或手机号")
        assertNull(PreferencesManager(stub.app).getAppAccountSession())
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedBeforeTheBalanceLoads() {
        val screen = openSettings(stub, compose)
        val before = PreferencesManager(stub.app).getAppAccountSession()!!.accessToken
        stub.backend.expireAccessTokens()
        screen.click("\u21bb")
        screen.waitUntil { PreferencesManager(stub.app).getAppAccountSession()?.accessToken != before }
        screen.waitFor("0 积分")
        assertNotEquals(before, PreferencesManager(stub.app).getAppAccountSession()?.accessToken)
    }
}
