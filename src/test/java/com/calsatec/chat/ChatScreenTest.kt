package com.calsatec.chat

import com.calsatec.data.AccountDataSyncWorker
import com.calsatec.data.AppAccountApi
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.calsatec.data.ChatPreferencesSync
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import com.calsatec.data.boundedChatSeed
import com.calsatec.data.validateChatInput
import com.calsatec.model.ApiConfig
import com.calsatec.model.ChatMediaAttachment
import com.calsatec.ui.screens.insertWaitingMention
import com.calsatec.ui.screens.removeChatMediaReference
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.io.File
import com.calsatec.model.ChatConversation
import com.calsatec.model.ChatConversationMessage
import com.calsatec.stubs.ChatArea
import com.calsatec.testing.Screen
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launch
import com.calsatec.testing.launchSignedIn
import com.calsatec.testing.openChatTyping
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import android.graphics.Bitmap
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import java.util.zip.ZipInputStream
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

    // The picker's address lends read access only until the app stops: the avatar is kept as a copy.
    @Test
    fun aPickedAvatarOutlivesThePickedFile() {
        val prefs = signIn()
        prefs.saveUserAvatarPath(File(stub.app.filesDir, "old.png").apply { writeBytes(byteArrayOf(1)) }.absolutePath)
        prefs.saveChatConversations(listOf(ChatConversation(id = "a", name = "项目讨论", messages = listOf(ChatConversationMessage("m1", "user", "第一条")))))
        prefs.saveCurrentChatConversationId("a")
        val screen = Screen(compose, stub.launch().get())
        screen.click("对话")
        screen.waitFor("第一条")
        compose.onAllNodes(hasClickAction() and SemanticsMatcher("unlabelled") { SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config })
            .onFirst().performSemanticsAction(SemanticsActions.OnClick)
        val picked = File(stub.app.cacheDir, "face.png").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        screen.answerPicker(picked)
        picked.delete()
        screen.waitUntil { PreferencesManager(stub.app).getUserAvatarPath() != File(stub.app.filesDir, "old.png").absolutePath }
        assertTrue(File(PreferencesManager(stub.app).getUserAvatarPath()!!).readBytes().contentEquals(byteArrayOf(7, 8, 9)))
    }

    @Test
    fun aConversationIsExportedToAFileAndImportedBack() {
        signIn().saveChatConversations(listOf(
            ChatConversation(id = "a", name = "项目讨论", messages = listOf(ChatConversationMessage("m1", "user", "第一条")))
        ))
        val screen = Screen(compose, stub.launch().get())
        screen.click("对话")
        screen.click("对话管理")
        screen.click("导出")
        val file = File(stub.app.cacheDir, "export.json").apply { createNewFile() }
        assertTrue(screen.answerPicker(file).getStringExtra(Intent.EXTRA_TITLE)!!.startsWith("绘语AI-对话-项目讨论-"))
        screen.waitUntil { file.length() > 0 }
        assertEquals("第一条", JSONObject(file.readText()).getJSONArray("messages").getJSONObject(0).getString("text"))

        // Its id is taken, so the copy gets a new one; it is stored and opened.
        screen.click("对话管理")
        screen.click("从手机文件导入对话")
        screen.answerPicker(file)
        screen.waitUntil { PreferencesManager(stub.app).chatConversations.size == 2 }
        val copy = PreferencesManager(stub.app).chatConversations.first { it.id != "a" }
        assertEquals("项目讨论" to listOf("第一条"), copy.name to copy.messages.map { it.text })
        assertEquals(copy.id, PreferencesManager(stub.app).getCurrentChatConversationId())

        screen.click("对话管理")
        screen.click("从手机文件导入对话")
        screen.answerPicker(File(stub.app.cacheDir, "notes.txt").apply { writeText("不是对话") })
        screen.waitUntil { ShadowToast.getTextOfLatestToast() == "无法读取对话文件" }
        assertEquals(2, PreferencesManager(stub.app).chatConversations.size)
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
        // A loaded machine can take longer than the usual wait for the account's conversation list.
        screen.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已同步 1 个网站对话，请在列表中选择对应对话", ShadowToast.getTextOfLatestToast())
        screen.click("对话管理")
        screen.waitFor("网站对话")
        screen.click("网站对话")
        screen.waitFor(ChatArea.replyTo("你好"))
    }

    // The conversation manager's 同步 queues the account sync worker for the chat history, which
    // stores the website's conversation once the network is there. (Its toast and list refresh wait
    // on WorkManager's WorkInfo flow, which Room refuses to query from Robolectric's main thread.)
    @Test
    fun websiteConversationsAreSyncedFromTheManager() {
        val screen = stub.launchSignedIn(compose)
        screen.click("对话")
        screen.click("对话管理")
        screen.waitFor("清空对话")
        runBlocking {
            UnifiedAppApi.submitChat(
                PreferencesManager(stub.app), "chat-model", "", "", "网站对话", "", "req-web",
                "你好", emptyList(), emptyList(), "auto", true
            ) {}.getOrThrow()
        }
        val syncs = { WorkManager.getInstance(stub.app).getWorkInfosByTag(AccountDataSyncWorker::class.java.name).get() }
        val queued = syncs().size
        screen.click("同步")
        screen.waitUntil { syncs().size == queued + 1 }
        // WorkManager holds the work until its network constraint is met: report a validated network.
        val connectivity = stub.app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
            .forEach { shadowOf(capabilities).addCapability(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // Reported on every check, as WorkManager registers its callbacks on its own thread.
        screen.waitUntil(30_000) {
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
            syncs().all { it.state == WorkInfo.State.SUCCEEDED }
        }
        assertEquals(setOf("同步完成：1 个会话"), syncs().map { it.outputData.getString("history_sync_message") }.toSet())
        assertTrue(PreferencesManager(stub.app).chatConversations.any { it.name == "网站对话" })
    }

    // A server-managed model with the signed-in account: the turn goes to the account's
    // conversation and the reply is stored and shown.
    // Settings saved through one manager while replies are appended through others keep every reply.
    @Test
    fun settingsSavedWhileRepliesArriveKeepTheReplies() {
        signIn().saveChatConversations(listOf(ChatConversation(id = "a", name = "并发", updatedAt = 1L)))
        val writers = listOf(
            Thread { repeat(40) { PreferencesManager(stub.app).updateChatConversationSettings("a", "m$it", "", "", "", false) } },
            Thread { repeat(40) { PreferencesManager(stub.app).appendChatConversationMessage("a", ChatConversationMessage("r$it", "assistant", "回复$it")) } },
        )
        writers.forEach(Thread::start)
        writers.forEach(Thread::join)
        assertEquals(40, PreferencesManager(stub.app).chatConversations.single().messages.size)
    }

    @Test
    fun messageIsSentAndTheReplyArrives() {
        val screen = stub.openChatTyping(compose, "你好，世界")
        screen.click("↑")
        screen.waitFor(ChatArea.replyTo("你好，世界"))
        screen.waitUntil { PreferencesManager(stub.app).chatConversations.singleOrNull()?.requestId == "" }
        val conversation = PreferencesManager(stub.app).chatConversations.single()
        assertEquals(listOf("user", "assistant"), conversation.messages.map { it.role })
        assertTrue(conversation.serverConversationId.isNotBlank())
    }

    // E7 (and the direct path of E1): a custom config answers with a call of the video tool, and the
    // prompt goes to the video tab.
    @Test
    fun videoPromptFromACustomModelOpensTheVideoTab() {
        val prefs = signIn()
        prefs.saveApiConfigs(listOf(ApiConfig(id = "c1", name = "替身", baseUrl = stub.servers.upstreamUrl(), apiKey = "sk-test", type = "chat", selectedModel = "gpt-4o-mini")))
        val screen = Screen(compose, stub.launch().get())
        // Signing in selects the first server model; the custom config is chosen after that.
        screen.waitUntil { prefs.getChatApiConfigs().size > 1 }
        prefs.saveCurrentChatApiId("c1")
        screen.click("对话")
        screen.type("输入消息...", "做一个海边日落的视频")
        screen.click("↑")
        screen.waitUntil(30_000) { PreferencesManager(stub.app).chatConversations.singleOrNull()?.messages?.lastOrNull()?.role == "assistant" }
        assertEquals("收到：做一个海边日落的视频", PreferencesManager(stub.app).chatConversations.single().messages.last().text)
        screen.waitUntil { !screen.has("输入消息...") }
    }

    // In the model settings the video model is picked, another server chat model is chosen and
    // made the default, and a reasoning level is picked; Save stores them on the open conversation,
    // and the defaults reach the account.
    @Test
    fun modelSettingsSaveTheModelReasoningLevelAndDefault() {
        val prefs = signIn()
        prefs.saveChatConversations(listOf(ChatConversation(id = "a", name = "设置")))
        prefs.saveCurrentChatConversationId("a")
        val screen = Screen(compose, stub.launch().get())
        screen.waitUntil { prefs.getCurrentChatApi()?.serverManaged == true }
        screen.click("对话")
        screen.click("模型设置")
        screen.click("视频模型")
        screen.click("Stub Video")
        screen.click("高")
        screen.click("对话模型")
        screen.type("搜索模型", "Lite")
        screen.click("stub-chat-lite")
        screen.click("设为默认")
        screen.waitFor("Stub Chat Lite")
        screen.click("保存")
        screen.waitUntil { PreferencesManager(stub.app).chatConversations.single().reasoningLevel == "high" }
        val saved = PreferencesManager(stub.app)
        val lite = saved.getCurrentChatApi()!!
        assertEquals("Stub Chat Lite", lite.selectedModel)
        assertEquals("Stub Chat Lite", saved.chatConversations.single().modelName)
        assertEquals(lite.id to "Stub Chat Lite", saved.defaultChatModel)
        val account = saved.appAccountSession!!.user.id
        val video = saved.getMotionApiConfigs().first { it.selectedModel == "Stub Video" }.let { it.billingModelKey.ifBlank { it.id } }
        val preferences = stub.backend.area(ChatArea::class.java).chatPreferences(account)
        screen.waitUntil { preferences.get("defaultChatModelId").toString() == "\"${lite.id}\"" && preferences.get("defaultVideoModelId").toString() == "\"$video\"" }
        screen.waitUntil { PreferencesManager(stub.app).getChatGenerationModel("video") == video }
    }

    // The sync rule under the default model: a change that does not reach the server stays pending
    // and goes out with the next refresh.
    @Test
    fun defaultModelChangeWaitsForTheNextSync() {
        val prefs = signIn()
        prefs.saveRemoteContentUrl("http://127.0.0.1:9")
        assertTrue(runBlocking { ChatPreferencesSync.save(prefs, JSONObject().put("default_chat_model_id", "stub-chat-lite")) }.isFailure)
        prefs.saveRemoteContentUrl(stub.servers.backendUrl())
        runBlocking { ChatPreferencesSync.refresh(prefs).getOrThrow() }
        val stored = stub.backend.area(ChatArea::class.java).chatPreferences(prefs.appAccountSession!!.user.id)
        assertEquals("stub-chat-lite", stored.get("defaultChatModelId").asString)
    }

    // An attachment of a reply is saved to the phone's Downloads.
    @Test
    fun attachmentIsDownloaded() {
        val prefs = signIn()
        val file = File(stub.app.filesDir, "note.txt").apply { writeText("会议纪要") }
        prefs.saveChatConversations(listOf(ChatConversation(id = "a", name = "附件", messages = listOf(
            ChatConversationMessage("m1", "assistant", "文件在这里", listOf(ChatMediaAttachment(android.net.Uri.fromFile(file).toString(), "text/plain", "note.txt")))
        ))))
        prefs.saveCurrentChatConversationId("a")
        val screen = Screen(compose, stub.launch().get())
        screen.click("对话")
        screen.click("下载")
        screen.waitUntil { ShadowToast.getTextOfLatestToast() == "已保存到下载目录" }
    }

    // The open conversation's files are packed on the server, and the archive lands in Downloads
    // holding the conversation's messages and the manifest.
    @Test
    fun conversationFilesAreExported() {
        val screen = stub.openChatTyping(compose, "导出这段对话")
        screen.click("↑")
        screen.waitFor(ChatArea.replyTo("导出这段对话"))
        screen.waitUntil { PreferencesManager(stub.app).chatConversations.singleOrNull()?.serverConversationId?.isNotBlank() == true }
        compose.onNodeWithContentDescription("整理与导出").performSemanticsAction(SemanticsActions.OnClick)
        // The manifest box starts checked; the first unchecked box is 全选.
        screen.waitUntil { compose.onAllNodes(isToggleable() and isOff() and isEnabled()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(isToggleable() and isOff())[0].performSemanticsAction(SemanticsActions.OnClick)
        screen.click("开始导出")
        screen.waitUntil { ShadowToast.getTextOfLatestToast() == "已保存到下载目录" }
        // Robolectric numbers the rows it inserts without a provider from 1 and keeps their bytes in files.
        val inserts = shadowOf(stub.app.contentResolver).insertStatements
        val saved = Uri.parse("${inserts.last().uri}/${inserts.size}")
        val entries = ZipInputStream(stub.app.contentResolver.openInputStream(saved)).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString() }
        }
        assertTrue(entries.keys.toString(), "manifest.json" in entries)
        assertTrue(entries.values.any { "导出这段对话" in it && ChatArea.replyTo("导出这段对话") in it })
    }

    // A tapped image attachment opens the in-app viewer, a video the player; closing returns to
    // the chat.
    @Test
    fun attachmentPreviewShows() {
        val prefs = signIn()
        val file = File(stub.app.filesDir, "photo.png")
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        prefs.saveChatConversations(listOf(ChatConversation(id = "a", name = "图片", messages = listOf(
            ChatConversationMessage("m1", "assistant", "图在这里", listOf(
                ChatMediaAttachment(android.net.Uri.fromFile(file).toString(), "image/png", "photo.png"),
                ChatMediaAttachment(android.net.Uri.fromFile(File(stub.app.filesDir, "clip.mp4").apply { writeBytes(ByteArray(16)) }).toString(), "video/mp4", "clip.mp4")
            ))
        ))))
        prefs.saveCurrentChatConversationId("a")
        val screen = Screen(compose, stub.launch().get())
        screen.click("对话")
        screen.click("🖼️ photo.png")
        screen.waitFor("1 / 1")
        screen.click("关闭")
        screen.waitUntil { !screen.has("1 / 1") }
        screen.click("🎬 clip.mp4")
        screen.waitFor("clip.mp4")
        screen.click("关闭")
        screen.waitUntil { !screen.has("clip.mp4") }
    }

    // E1's input contract: a file the model's input modes lack is refused before anything is sent,
    // and the typed text stays as the draft.
    @Test
    fun unsupportedAttachmentIsRefusedAndTheDraftKept() {
        val screen = stub.openChatTyping(compose, "看看这份文件")
        screen.click("➕")
        screen.click("从手机选择")
        screen.answerPicker(File(stub.app.cacheDir, "notes.pdf").apply { writeText("%PDF-1.4") })
        screen.waitFor("×")
        screen.click("↑")
        assertEquals("当前模型不支持所选附件类型，请更换模型或移除附件", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.has("看看这份文件"))
        assertTrue(PreferencesManager(stub.app).chatConversations.isEmpty())
    }

    // The limits: characters count by code point, a server-managed model takes at most its own
    // number of attachments (1..8), and the seed of a new server conversation keeps the newest
    // turns within 120,000 characters, 10,000 per turn.
    @Test
    fun chatInputLimitsHold() {
        val managed = ApiConfig(id = "m", type = "chat", serverManaged = true, builtInMaxAttachments = 2, builtInInputModes = listOf("text"), builtInSupportsVision = true)
        validateChatInput(null, "😀".repeat(10_000), emptyList())
        assertEquals("消息最多 10000 字，请缩短或分段发送；草稿已保留", runCatching { validateChatInput(null, "字".repeat(10_001), emptyList()) }.exceptionOrNull()?.message)
        val image = ChatMediaAttachment("file:///a.png", "image/png", "a.png")
        validateChatInput(managed, "看图", listOf(image, image))
        assertEquals("当前模型最多支持 2 个附件，请移除多余附件后重试", runCatching { validateChatInput(managed, "看图", listOf(image, image, image)) }.exceptionOrNull()?.message)
        val seed = boundedChatSeed(List(14) { "user" to ".".repeat(10_490) + "%010d".format(it) } + ("tool" to "x"))
        assertEquals((2..13).map { "%010d".format(it) }, seed.map { it.second.takeLast(10) })
        assertEquals(120_000, seed.sumOf { it.second.length })
    }

    // The mention rules: choosing a candidate replaces the "@" token, removing an attachment drops its
    // reference and renumbers the later ones.
    @Test
    fun attachmentReferencesFollowTheList() {
        val inserted = insertWaitingMention(TextFieldValue("看 @图 好吗", TextRange(4)), "@图片2")
        assertEquals("看 @图片2  好吗", inserted.text)
        assertEquals(7, inserted.selection.end)
        assertEquals("比较 @图片1、 和 @视频2", removeChatMediaReference("比较 @图片1、@文件2 和 @视频3", 1))
    }
}
