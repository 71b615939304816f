/*
 * Tests the service entries of settings against the stub backend, plus one local HTTP server. It
 * covers remote content URL checks, clearing chat records, the help dialogs, the update check and
 * download, the theme switch and the history sync button. Most tests open settings with
 * openSettings and read results from PreferencesManager or Robolectric shadows. The empty-error
 * test calls RemoteReleaseRepository directly, and the sync-button test reads WorkManager's work
 * database instead of running the worker.
 */
package com.calsatec.settings

import android.app.DownloadManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import com.calsatec.data.AccountDataSyncWorker
import com.calsatec.data.RemoteReleaseRepository
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import com.calsatec.testing.launchSignedIn
import com.calsatec.ui.components.HistorySyncButton
import org.robolectric.shadows.ShadowToast
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ChatConversation
import com.calsatec.model.ChatConversationMessage
import com.calsatec.stubs.Backend
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.ui.theme.ThemeState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The service entries of the settings tab: content URL, cache, help dialogs, update check, theme, history sync. */
// With the screen-size qualifier a text field in a dialog idles under Robolectric (robolectric/robolectric#8460).
@Config(qualifiers = "xxhdpi")
@RunWith(RobolectricTestRunner::class)
class SettingsServicesTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun theRemoteContentUrlIsTestedAndSaved() {
        val screen = openSettings(stub, compose)
        // ⌂ opens the remote content service dialog.
        screen.click("\u2302")
        typeInDialog(compose, 0, "http://127.0.0.1:1")
        screen.click("测试连接")
        // A plain http address is rejected with the HTTPS-only message.
        compose.advanceUntil { compose.shows("远程内容仅允许使用 HTTPS 地址") }
        // The backend URL with a trailing slash is accepted, but the saved value has no trailing
        // slash, as the final assertion requires.
        typeInDialog(compose, 0, stub.servers.backendUrl() + "/")
        screen.click("测试连接")
        compose.advanceUntil { compose.shows("连接成功，已识别为 服务器，可直接保存") }
        screen.click("保存")
        // The dialog's title disappearing means the save closed it.
        compose.advanceUntil { !compose.shows("远程内容服务") }
        assertEquals(stub.servers.backendUrl(), PreferencesManager(stub.app).getRemoteContentUrl())
    }

    @Test
    fun clearingChatRecordsEmptiesTheStoredConversations() {
        val screen = openSettings(stub, compose)
        val prefs = PreferencesManager(stub.app)
        // Seeds one conversation that still has a message.
        prefs.saveChatConversations(listOf(ChatConversation(id = "c1", name = "旧对话", messages = listOf(ChatConversationMessage(id = "m1", text = "你好")))))
        screen.click("缓存与本机记录")
        screen.click("清除对话记录")
        screen.waitUntil { !screen.has("🗑️ 缓存管理") }
        // Passes if every stored conversation has no messages, which is also true if none remain.
        assertTrue(prefs.getChatConversations().all { it.messages.isEmpty() })
    }

    @Test
    fun helpEntriesShowTheTutorialTheAgreementAndTheAnnouncement() {
        stub.backend.addAnnouncement("a1", "维护通知", "今晚十点维护")
        val screen = openSettings(stub, compose)
        screen.click("使用教程")
        // Each help dialog is closed with its own button before the next entry is opened.
        screen.waitFor("1. 首次使用与授权")
        screen.click("知道了")
        screen.click("用户协议与隐私")
        screen.waitFor("用户协议与隐私政策")
        screen.click("我已阅读")
        screen.click("应用公告")
        screen.waitFor("今晚十点维护")
    }

    @Test
    fun theUpdateCheckFindsANewerReleaseAndDownloadsIt() {
        // The stub advertises a release with version code 180 and an APK URL.
        stub.backend.setLatestRelease(Backend.Release(180, "1.0.180", "https://content.example/app-1.0.180.apk"))
        val screen = openSettings(stub, compose)
        screen.click("关于与版本更新")
        screen.click("检查更新")
        screen.click("重新检查")
        screen.waitFor("发现新版本 v1.0.180")
        screen.click("下载更新")
        screen.waitFor("正在下载 v1.0.180")
        val manager = shadowOf(stub.app.getSystemService(DownloadManager::class.java))
        // A single DownloadManager request shows that the download went through the system
        // manager.
        assertEquals(1, manager.requestCount)
    }

    // A server error without a body is a failed check, not "up to date".
    @Test
    fun anUpdateCheckAnsweredByAnEmptyErrorFails() {
        // Port 0 picks a free port; the handler answers 503 with a length of -1, meaning no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange -> exchange.sendResponseHeaders(503, -1); exchange.close() }
        server.start()
        try {
            // 176 is the version code passed as current; the result must report success as false.
            val result = runBlocking { RemoteReleaseRepository.get(stub.app).checkLatest("http://127.0.0.1:${server.address.port}", "com.calsatec", 176) }
            assertFalse(result.success)
        } finally {
            // Stopped in finally so a failed assertion doesn't leave the port bound.
            server.stop(0)
        }
    }

    @Test
    fun theAppearancePageSwitchesTheTheme() {
        val screen = openSettings(stub, compose)
        // The starting theme is read first, so the test works whichever theme is active.
        val before = ThemeState.isLight
        screen.click("外观与通知")
        screen.click(if (before) "切换到深色" else "切换到浅色")
        screen.waitFor(if (before) "切换到浅色" else "切换到深色")
        assertEquals(!before, PreferencesManager(stub.app).isLightTheme())
    }

    @Test
    fun theHistorySyncButtonQueuesASyncForTheSignedInAccount() {
        val screen = stub.launchSignedIn(compose)
        (screen.activity as ComponentActivity).setContent { HistorySyncButton("chat", Color.White) {} }
        screen.click("同步")
        // The worker itself runs in AccountDataSyncWorkerTest; under Robolectric the button's wait on
        // the work's state hits WorkManager's database on the main thread, so only the queued work is checked.
        val specs = WorkManagerImpl.getInstance(stub.app).workDatabase.workSpecDao()
        // Queries run on a separate single-thread executor because Room refuses them on the main
        // thread; the filter keeps AccountDataSyncWorker specs whose history_sync_kind is chat.
        val queued = { Executors.newSingleThreadExecutor().submit(Callable { specs.getAllWorkSpecIds().mapNotNull(specs::getWorkSpec) }).get()
            .filter { it.workerClassName == AccountDataSyncWorker::class.java.name && it.input.getString("history_sync_kind") == "chat" } }
        screen.waitUntil { queued().isNotEmpty() }
        // The queued work carries the signed-in user's id as history_sync_user_id.
        assertEquals(PreferencesManager(stub.app).getAppAccountSession()!!.user.id, queued().single().input.getString("history_sync_user_id"))
    }
}
