/*
 * Robolectric tests of the app's start path, run against a stub backend. They cover sign-in,
 * registration with email and invite codes, the legal agreement, announcements, update downloads,
 * the notification permission, back-to-exit, invite links and session refresh. Most tests drive
 * the UI through Screen by visible text, then check what PreferencesManager stored or what the
 * backend recorded. A few call AppAccountApi directly inside runBlocking.
 */
package com.calsatec

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import com.calsatec.data.AppAccountApi
import com.calsatec.data.PreferencesManager
import com.calsatec.stubs.Backend
import com.calsatec.testing.Screen
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launch
import com.calsatec.testing.launchSignedIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.calsatec.ui.theme.ThemeState
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    /**
     * outerRule(stub) wraps the compose rule, so the stub backend is set up before any activity
     * launches and torn down after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * The default is a launcher start; tests pass a VIEW intent instead to start from a link.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) = stub.launch(intent)

    @Test
    fun signInFromTheAccountRouteReachesMainAndTheLegalDialog() {
        // With verification off, the account created next can sign in without an email code.
        stub.backend.setEmailVerificationEnabled(false)
        stub.backend.createAccount("user@example.com", "password123", "测试用户")
        val screen = Screen(compose, launch().get())
        screen.waitFor("邮箱或手机号")
        screen.type("请输入账号", "user@example.com")
        screen.type("请输入密码", "password123")
        // index = 1 picks the second node labelled 登录, since that text appears more than once on
        // the screen.
        screen.click("登录", index = 1)

        screen.waitFor("用户协议与隐私政策")
        // The session is already stored while the agreement dialog is still open.
        assertEquals("user@example.com", PreferencesManager(stub.app).getAppAccountSession()?.user?.email)
        screen.click("同意并继续使用")
        screen.waitFor("账号")
        // Acceptance is recorded against a specific document version string.
        assertTrue(PreferencesManager(stub.app).hasAcceptedLegalDocuments("2026-08-04"))
    }

    @Test
    fun registerWithAnEmailCodeThenResetThePassword() {
        val screen = Screen(compose, launch().get())
        screen.waitFor("邮箱或手机号")
        screen.click("注册")
        screen.type("请输入昵称", "新用户")
        screen.type("请输入邮箱", "new@example.com")
        screen.click("获取验证码")
        // The code reaches the stub asynchronously, so the test waits until one is recorded before
        // typing it.
        screen.waitUntil { stub.backend.lastEmailCode("new@example.com") != null }
        screen.type("请输入 6 位验证码", stub.backend.lastEmailCode("new@example.com"))
        screen.type("请输入至少 8 位密码", "password123")
        screen.click("注册", index = 1)
        screen.waitFor("同意并继续使用")
        assertEquals("新用户", PreferencesManager(stub.app).getAppAccountSession()?.user?.displayName)

        // A wrong code must fail, the real code must reset the password, and after that only the
        // new password signs in.
        runBlocking {
            AppAccountApi.sendEmailCode("new@example.com", "reset").getOrThrow()
            // This code is expected to be rejected.
            AppAccountApi.resetPassword("new@example.com", "000000", "changed-pass").let { assertTrue(it.isFailure) }
            // lastEmailCode now returns the code sent for the reset request, the latest one for
            // that address.
            AppAccountApi.resetPassword("new@example.com", stub.backend.lastEmailCode("new@example.com"), "changed-pass").getOrThrow()
            assertTrue(AppAccountApi.login(PreferencesManager(stub.app), "new@example.com", "password123").isFailure)
            AppAccountApi.login(PreferencesManager(stub.app), "new@example.com", "changed-pass").getOrThrow()
        }
    }

    @Test
    fun registerWithATypedInviteCodeRecordsTheInvitation() {
        stub.backend.setEmailVerificationEnabled(false)
        stub.backend.createAccount("inviter@example.com", "password123", "邀请人")
        // resolveInvitation turns the backend's invitation token into the code a user would type.
        val code = runBlocking { AppAccountApi.resolveInvitation(stub.backend.createInvitation("inviter@example.com")).getOrThrow().code }
        val screen = Screen(compose, launch().get())
        screen.waitFor("邮箱或手机号")
        screen.click("注册")
        screen.waitFor("邀请码（选填）")
        screen.type("请输入昵称", "受邀用户")
        // The code is typed with a hyphen after its fourth character, so registration must accept
        // that form.
        screen.type("朋友分享的邀请码", "${code.take(4)}-${code.drop(4)}")
        screen.type("请输入邮箱", "invited@example.com")
        screen.type("请输入至少 8 位密码", "password123")
        screen.click("注册", index = 1)
        screen.waitFor("同意并继续使用")

        val inviter = runBlocking { AppAccountApi.login(PreferencesManager(stub.app), "inviter@example.com", "password123").getOrThrow() }
        val invitees = stub.backend.invitees(stub.backend.accountIdOfToken(inviter.accessToken))
        // The inviter's record must list exactly one invitee, by display name.
        assertEquals(listOf("受邀用户"), invitees.map { it.get("name").asString })
    }

    @Test
    fun storedSessionStartsOnMainAndDecliningTheAgreementCloses() {
        // Logging in through the API stores a session before launch, so the app starts signed in.
        runBlocking {
            stub.backend.createAccount("main@example.com", "password123", "主页")
            AppAccountApi.login(PreferencesManager(stub.app), "main@example.com", "password123").getOrThrow()
        }
        val activity = launch().get()
        val screen = Screen(compose, activity)
        screen.waitFor("暂不使用")
        // The sign-in field's absence shows that the start skipped the account screen.
        assertFalse(screen.has("邮箱或手机号"))
        screen.click("暂不使用")
        // Declining the agreement finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun remoteAnnouncementShowsOnceAndMutingKeepsItAwayTodayOnly() {
        stub.backend.addAnnouncement("notice-1", "维护通知", "今晚维护")
        val screen = stub.launchSignedIn(compose)
        screen.waitFor("维护通知")
        screen.click("今日不再提示")
        screen.waitUntil { !screen.has("维护通知") }

        // A fresh launch on the same day must not show the muted notice.
        val again = Screen(compose, launch().get())
        again.waitFor("账号")
        assertFalse(again.has("维护通知"))

        val prefs = PreferencesManager(stub.app).prefs
        // Muting stores today's date under this key.
        assertEquals(java.time.LocalDate.now().toString(), prefs.getString("muted_announcement_date", null))
        // Moving the stored date back one day makes the notice show again on the next launch;
        // commit writes it synchronously.
        prefs.edit().putString("muted_announcement_date", java.time.LocalDate.now().minusDays(1).toString()).commit()
        Screen(compose, launch().get()).waitFor("维护通知")
    }

    @Test
    fun newerReleaseIsOfferedAndTheDownloadGoesToTheDownloadManager() {
        // The stub reports a newer build number than the app's own.
        stub.backend.setLatestRelease(Backend.Release(200, "1.0.200", "https://content.example/app-1.0.200.apk"))
        val screen = stub.launchSignedIn(compose)
        screen.waitFor("发现新版本")
        assertTrue(screen.has("当前 v1.0.173，最新 v1.0.200"))
        screen.click("下载并安装")
        screen.waitFor("下载中…")
        val downloads = shadowOf(stub.app.getSystemService(DownloadManager::class.java))
        // Exactly one download request must be queued.
        assertEquals(1, downloads.requestCount)
        // The request id is not fixed, so the test takes the first of ids 0 and 1 that holds a
        // request.
        val request = (0L..1L).firstNotNullOf { downloads.getRequest(it) }
        assertEquals("https://content.example/app-1.0.200.apk", shadowOf(request).uri.toString())
    }

    @Test
    fun signedInStartRequestsNotificationsOnceRestoresTheThemeAndShowsALostBackend() {
        // The light theme is saved before launch to check that it is restored into ThemeState.
        PreferencesManager(stub.app).saveLightTheme(true)
        val screen = stub.launchSignedIn(compose)
        assertTrue(ThemeState.isLight)
        val activity = shadowOf(screen.activity)
        // The permission request comes after launch, so the test waits for it.
        screen.waitUntil { activity.lastRequestedPermission != null }
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), activity.lastRequestedPermission.requestedPermissions.toList())
        assertTrue(PreferencesManager(stub.app).hasRequestedNotificationPermission())

        // Stopping the servers and marking the network inactive should bring up the
        // lost-connection message; its wait is longer than the default.
        stub.servers.stop()
        shadowOf(stub.app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        screen.waitFor("网络连接已断开，联网后可重试", timeoutMs = 30_000)
    }

    @Test
    fun backTwiceExits() {
        val activity = launch().get()
        // The clock moves a minute ahead before the first press, keeping that press well away from
        // the clock's starting time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun invitationLinkIsResolvedAndBadTokensAreRefusedWithoutACall() {
        stub.backend.createAccount("inviter@example.com", "password123", "邀请人")
        val token = stub.backend.createInvitation("inviter@example.com")
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("calsatec://invite?token=$token")))
        val activity = controller.get()
        // invitationRevision counts finished link resolutions, so a value above 0 means the first
        // link was handled.
        Screen(compose, activity).waitUntil { !activity.invitationLoading && activity.invitationRevision > 0 }
        assertEquals("", activity.invitationError)
        assertEquals(token, PreferencesManager(stub.app).pendingInvitationToken())

        PreferencesManager(stub.app).clearPendingInvitation()
        stub.servers.stop()
        // A 2049-character token must be refused; with the servers stopped, the expected error
        // shows it is rejected without any backend call.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("calsatec://invite?token=${"x".repeat(2049)}")))
        // A value above 1 waits for the second resolution.
        Screen(compose, activity).waitUntil { !activity.invitationLoading && activity.invitationRevision > 1 }
        assertEquals("邀请链接无效，请从原邀请页重新打开 App", activity.invitationError)
        assertEquals("", PreferencesManager(stub.app).pendingInvitationToken())
    }

    @Test
    fun sessionRefreshRotatesTokensAndAReusedRefreshTokenEndsTheSession() = runBlocking {
        val prefs = PreferencesManager(stub.app)
        stub.backend.createAccount("refresh@example.com", "password123", "刷新")
        val first = AppAccountApi.login(prefs, "refresh@example.com", "password123").getOrThrow()

        // A forced refresh for the rejected access token must issue a new refresh token and store
        // the new session.
        val refreshed = AppAccountApi.ensureValid(prefs, force = true, rejectedAccessToken = first.accessToken).getOrThrow()
        assertFalse(refreshed.refreshToken == first.refreshToken)
        assertEquals(refreshed.accessToken, prefs.getAppAccountSession()?.accessToken)

        // Restoring the first session puts the already-used refresh token back; refreshing with it
        // must fail, clear the stored session and raise sessionExpired.
        prefs.saveAppAccountSession(first)
        assertTrue(AppAccountApi.ensureValid(prefs, force = true).isFailure)
        assertNull(prefs.getAppAccountSession())
        assertTrue(AppAccountApi.sessionExpired.value)
        // Dismissing resets the shared flag so it does not carry into later tests.
        AppAccountApi.dismissSessionExpired()
    }
}
