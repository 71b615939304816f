package com.calsatec.image

import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.calsatec.data.AppAccountApi
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RemoteImageModels
import com.calsatec.data.UnifiedAppApi
import com.calsatec.model.ApiConfig
import com.calsatec.model.GeneratedImage
import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.ImageGenerationTaskStatus
import com.calsatec.testing.Screen
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launch
import com.calsatec.testing.launchSignedIn
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The viewer needs a phone-sized screen to lay out its controls.
@Config(qualifiers = "w411dp-h914dp-xxhdpi")
@RunWith(RobolectricTestRunner::class)
class ImageTabTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /** The app's manifest initializer does not run under Robolectric, so the worker host starts here. */
    @Before
    fun startWorkManager() {
        // A new instance for each test: WorkManager.initialize would reuse the one bound to an
        // earlier test's application.
        WorkManagerImpl.setDelegate(WorkManagerImpl(stub.app, Configuration.Builder().build()))
    }



    // One manager read on one thread while another adds images to it finishes both.
    @Test
    fun imagesAreReadWhileAnotherThreadAddsThem() {
        val prefs = PreferencesManager(stub.app)
        prefs.addGeneratedImage(GeneratedImage(id = "g0", url = "", prompt = "猫", timestamp = 0L))
        val threads = listOf(
            Thread { repeat(40) { prefs.getGeneratedImages() } },
            Thread { repeat(40) { prefs.addGeneratedImage(GeneratedImage(id = "g${it + 1}", url = "", prompt = "猫", timestamp = it + 1L)) } },
        ).onEach { it.isDaemon = true; it.start() }
        threads.forEach { it.join(30_000) }
        assertTrue(threads.none(Thread::isAlive))
        assertEquals(41, prefs.getGeneratedImages().size)
    }

    /** Signs in and stores the stand-in's image model as a server-managed image service. */
    private fun signInWithImageModel(): PreferencesManager {
        stub.backend.createAccount("img@example.com", "password123", "图片用户")
        val prefs = PreferencesManager(stub.app)
        runBlocking { AppAccountApi.login(prefs, "img@example.com", "password123").getOrThrow() }
        prefs.acceptLegalDocuments("2026-08-04")
        prefs.saveApiConfigs(listOf(imageConfig(prefs)))
        return prefs
    }

    private fun imageConfig(prefs: PreferencesManager) = ApiConfig(
        id = "stub-image", name = "Stub Image", baseUrl = prefs.remoteContentUrl, protocol = "image", type = "image",
        selectedModel = "stub-image", modelList = listOf("stub-image"), serverManaged = true
    )

    private fun promptColour(prompt: String): Int =
        MessageDigest.getInstance("SHA-256").digest(prompt.toByteArray()).let {
            ((it[0].toInt() and 0xff) shl 16) or ((it[1].toInt() and 0xff) shl 8) or (it[2].toInt() and 0xff)
        }

    private fun Screen.waitForTask(prefs: PreferencesManager, status: ImageGenerationTaskStatus): ImageGenerationTask {
        runCatching { waitUntil(30_000) { prefs.getImageGenerationTasks().firstOrNull()?.status == status } }
            .onFailure { throw AssertionError("task: ${prefs.getImageGenerationTasks()}", it) }
        return prefs.getImageGenerationTasks().first()
    }

    private fun historyRow(prompt: String) = hasText(prompt) and hasClickAction() and !hasSetTextAction()

    @Test
    fun generateFromPromptThenOpenAndDeleteInTheViewer() {
        val prefs = signInWithImageModel()
        val screen = Screen(compose, stub.launch().get())
        screen.waitFor("账号")
        screen.click("图片")
        screen.type("描述你想生成的图片", "一只红色的狐狸")
        screen.click("16:9")
        screen.click("生成图片")

        val task = screen.waitForTask(prefs, ImageGenerationTaskStatus.COMPLETED)
        assertTrue(task.relayJobId.startsWith("huiyu-task:"))
        // The submitted task's log stands at the end of the tab.
        screen.waitFor("生成完成，已加入历史")
        val image = ImageIO.read(File(task.localPath))
        assertEquals(1024 to 576, image.width to image.height)
        assertEquals(promptColour("一只红色的狐狸"), Color(image.getRGB(0, 0)).rgb and 0xffffff)

        // History → fullscreen viewer → delete. (Saving to the album is not clicked here: under this
        // compose rule the toast it shows through Dispatchers.Main runs off the main looper.)
        val historyRow = historyRow("一只红色的狐狸")
        screen.waitUntil { compose.onAllNodes(historyRow).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(historyRow).performSemanticsAction(SemanticsActions.OnClick)
        screen.waitFor("保存到相册")
        // The viewer's window comes after the screen's, whose task row also reads 删除.
        screen.click("删除", index = compose.onAllNodesWithText("删除").fetchSemanticsNodes().size - 1)
        screen.waitUntil { prefs.getGeneratedImages().isEmpty() }
        assertEquals(1, prefs.getImageGenerationTasks().size)
    }

    @Test
    fun imageModelsTheSignInSyncStoresReachTheOpenTab() {
        val image = stub.backend.models().first { it.get("kind").asString == "image" }
        stub.backend.models().remove(image)
        val screen = stub.launchSignedIn(compose)
        screen.click("图片")
        screen.waitFor("还没有可用的图片模型")
        // The sync stores the account's image model while the tab stays open.
        stub.backend.models().add(image)
        val prefs = PreferencesManager(stub.app)
        runBlocking { RemoteImageModels.refresh(prefs).getOrThrow() }
        screen.waitFor("Stub Image")
        screen.type("描述你想生成的图片", "一片绿色的草地")
        screen.click("生成图片")
        assertEquals("stub-image", screen.waitForTask(prefs, ImageGenerationTaskStatus.COMPLETED).apiConfigId)
    }

    @Test
    fun aRunningTaskWithARemoteIdIsRecoveredAtStart() {
        val prefs = signInWithImageModel()
        val pending = ImageGenerationTask(id = "t1", apiConfigId = "stub-image", modelName = "stub-image", prompt = "蓝色的海", ratio = "1:1")
        val remoteId = runBlocking { UnifiedAppApi.submitImage(prefs, imageConfig(prefs), pending) {}.getOrThrow() }
        prefs.upsertImageGenerationTask(pending.copy(status = ImageGenerationTaskStatus.RUNNING, relayJobId = remoteId))
        // A failed task stays as it is: recoverPending leaves it to the user's retry.
        prefs.upsertImageGenerationTask(ImageGenerationTask(id = "t0", apiConfigId = "stub-image", status = ImageGenerationTaskStatus.FAILED, createdAt = 1L))

        val screen = Screen(compose, stub.launch().get())
        screen.waitUntil(30_000) { prefs.getImageGenerationTasks().first { it.id == "t1" }.status == ImageGenerationTaskStatus.COMPLETED }
        assertEquals(ImageGenerationTaskStatus.FAILED, prefs.getImageGenerationTasks().first { it.id == "t0" }.status)
        assertEquals(listOf("t1"), prefs.getGeneratedImages().map { it.id })
    }

    // Tall enough that the history's rows stand below the two reference images and tasks.
    @Config(qualifiers = "w411dp-h2400dp-xxhdpi")
    @Test
    fun editWithAPickedReferenceImageRegenerateReuseAndRestoreAHistoryImage() {
        val prefs = signInWithImageModel()
        val reference = File(stub.app.cacheDir, "ref.png").apply {
            ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this)
        }
        val screen = Screen(compose, stub.launch().get())
        screen.waitFor("账号")
        screen.click("图片")
        screen.click("添加参考图")
        screen.click("从手机选择")
        screen.answerPicker(reference)
        screen.waitFor("ref.png")
        screen.type("描述你想生成的图片", "把背景换成海边")
        screen.click("生成图片")
        val first = screen.waitForTask(prefs, ImageGenerationTaskStatus.COMPLETED)
        assertEquals(listOf("ref.png"), first.referenceImageNames)
        assertEquals(reference.readBytes().toList(), File(first.referenceImagePaths.single()).readBytes().toList())

        // Regenerating makes a new task with its own copy of the reference image.
        screen.click("重新生成")
        screen.click("确定生成")
        screen.waitUntil(30_000) { prefs.getImageGenerationTasks().count { it.status == ImageGenerationTaskStatus.COMPLETED } == 2 }
        val second = prefs.getImageGenerationTasks().first { it.id != first.id }
        assertEquals("把背景换成海边", second.prompt)
        assertTrue(second.referenceImagePaths.single() != first.referenceImagePaths.single())
        assertTrue(File(second.referenceImagePaths.single()).isFile)

        // A generated image picked from the history joins the reference images.
        screen.click("添加参考图")
        screen.click("从图片生成历史选择")
        screen.waitFor("添加所选0张")
        // The picker's window comes after the screen's, whose history rows also read the prompt.
        compose.onAllNodes(historyRow("把背景换成海边")).let { it[it.fetchSemanticsNodes().size - 1] }
            .performSemanticsAction(SemanticsActions.OnClick)
        screen.click("添加所选1张")
        screen.waitFor("2 张参考图")

        // 编辑 on a history image brings back its server task's references and names them in the prompt.
        screen.click("编辑")
        screen.click("恢复")
        screen.waitFor("1 张参考图", 30_000)
        screen.waitFor("@图1 把背景换成海边")
        assertEquals(1, prefs.getImageReferenceDraftPaths().size)

        // '@' opens the mention menu; a deletion inside a mention takes the whole mention.
        val prompt = hasSetTextAction() and hasText("把背景换成海边", substring = true)
        compose.onNode(prompt).performTextReplacement("@图1 把背景换成海边 @")
        screen.click("@图1")
        screen.waitFor("@图1 把背景换成海边 @图1 ")
        compose.onNode(prompt).performTextReplacement("@ 把背景换成海边 @图1 ")
        screen.waitFor("把背景换成海边 @图1 ")
    }
}
