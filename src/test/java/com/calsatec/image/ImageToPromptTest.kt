/*
 * Tests image-to-prompt, where a picked image is sent to a chat model and the reply is stored as
 * an ImageReverseTask result. One test drives the whole screen flow and hands the result to
 * text-to-image. The others store a task in preferences and run ImageReversePromptWorker directly.
 * One of those uses a user's own config pointing at the upstream server, and the other uses a
 * config id that matches no saved config. The expected replies describe the image's size and mean
 * colour, so each fixture image is painted in one solid colour.
 */
package com.calsatec.image

import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.calsatec.data.AppAccountApi
import com.calsatec.data.ImageReversePromptWorker
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ApiConfig
import com.calsatec.model.ImageReverseTask
import com.calsatec.model.ImageReverseTaskStatus
import com.calsatec.testing.Screen
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launch
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h914dp-xxhdpi")
@RunWith(RobolectricTestRunner::class)
class ImageToPromptTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    /**
     * RuleChain makes the backend rule the outer one, so the server and app exist before the
     * compose rule starts and outlast it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Before
    fun startWorkManager() {
        // Before each test, a new WorkManager instance is bound to this test's application so the
        // worker has a host. Reusing an earlier one would tie it to another test's application.
        WorkManagerImpl.setDelegate(WorkManagerImpl(stub.app, Configuration.Builder().build()))
    }

    /** Signs in and stores a server-managed chat model, chosen as the reverse model. */
    private fun signInWithVisionModel(): PreferencesManager {
        stub.backend.createAccount("rev@example.com", "password123", "反推用户")
        val prefs = PreferencesManager(stub.app)
        runBlocking { AppAccountApi.login(prefs, "rev@example.com", "password123").getOrThrow() }
        prefs.acceptLegalDocuments("2026-08-04")
        // This config is server-managed and its base URL is the account's remote content URL, so
        // the request goes through the backend with the signed-in account.
        prefs.saveApiConfigs(listOf(ApiConfig(
            id = "stub-vision", name = "Stub Vision", baseUrl = prefs.remoteContentUrl, protocol = "chat", type = "chat",
            selectedModel = "stub-chat", modelList = listOf("stub-chat"), serverManaged = true
        )))
        // Stores this config id and model as the reverse-prompt selection.
        prefs.saveImageReverseSelection("stub-vision", "stub-chat")
        return prefs
    }

    @Test
    fun reversePromptFromAPickedImageThenUseItForGeneration() {
        val prefs = signInWithVisionModel()
        val png = File(stub.app.cacheDir, "pick.png")
        // A 40×30 image filled with (20, 40, 200) gives the hex #1428C8 quoted in the expected
        // prompt.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply { color = java.awt.Color(20, 40, 200); fillRect(0, 0, 40, 30) }
        }, "png", png)

        val screen = Screen(compose, stub.launch().get())
        screen.waitFor("账号")
        screen.click("图片")
        screen.click("图片反推")
        screen.click("点击上传图片")
        screen.answerPicker(png)
        screen.click("开始反推")

        // The stand-in describes the image it received: its size and mean colour.
        val prompt = "40×30 的画面，主色调为蓝色（#1428C8）"
        // The 30 second limit allows for the worker to finish before the result reaches the
        // screen.
        screen.waitFor(prompt, 30_000)
        val task = prefs.getImageReverseTasks().single()
        assertEquals(ImageReverseTaskStatus.COMPLETED, task.status)
        assertEquals(prompt, task.result)

        // 套用 hands the prompt to text-to-image.
        screen.click("套用")
        screen.waitFor("生成图片")
        assertTrue(screen.has(prompt))
    }

    /**
     * Enqueues the worker, then polls the single stored task every 100 ms for up to 30 seconds
     * while it is QUEUED or RUNNING. Each turn idles the main looper so work posted there runs. It
     * returns the task as stored, in whatever state it ended.
     */
    private fun runWorker(prefs: PreferencesManager, taskId: String): ImageReverseTask {
        ImageReversePromptWorker.enqueue(stub.app, taskId)
        val deadline = System.currentTimeMillis() + 30_000
        while (prefs.getImageReverseTasks().single().status.let { it == ImageReverseTaskStatus.QUEUED || it == ImageReverseTaskStatus.RUNNING } &&
            System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        return prefs.getImageReverseTasks().single()
    }

    @Test
    fun aCustomConfigIsAskedDirectly() {
        val prefs = signInWithVisionModel()
        // The saved configs are replaced by one with its own API key that points at the upstream
        // server, so the worker calls the model directly instead of through the account.
        prefs.saveApiConfigs(listOf(ApiConfig(
            id = "own", name = "Own", baseUrl = stub.servers.upstreamUrl(), apiKey = "sk-own", protocol = "chat", type = "chat",
            selectedModel = "stub-vision"
        )))
        val image = File(stub.app.cacheDir, "g.png").apply {
            ImageIO.write(BufferedImage(10, 20, BufferedImage.TYPE_INT_RGB).apply {
                // A 10×20 image filled with (30, 200, 40) reads as #1EC828 in the expected result.
                createGraphics().apply { color = java.awt.Color(30, 200, 40); fillRect(0, 0, 10, 20) }
            }, "png", this)
        }
        prefs.upsertImageReverseTask(ImageReverseTask(id = "r2", apiConfigId = "own", modelName = "stub-vision", imagePath = image.path, mimeType = "image/png"))
        val task = runWorker(prefs, "r2")
        assertEquals(ImageReverseTaskStatus.COMPLETED, task.status)
        assertEquals("10×20 的画面，主色调为绿色（#1EC828）", task.result)
    }

    @Test
    fun aTaskWhoseModelIsGoneFailsWithTheModelMessage() {
        val prefs = signInWithVisionModel()
        val image = File(stub.app.cacheDir, "a.png").apply {
            ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", this)
        }
        // The apiConfigId "removed" matches none of the saved configs, which hold only
        // "stub-vision".
        prefs.upsertImageReverseTask(ImageReverseTask(id = "r1", apiConfigId = "removed", modelName = "x", imagePath = image.path))
        val task = runWorker(prefs, "r1")
        assertEquals(ImageReverseTaskStatus.FAILED, task.status)
        // The task ends FAILED rather than staying queued, and its error message asks the user to
        // choose a reverse model.
        assertEquals("请先选择反推模型", task.errorMessage)
    }
}
