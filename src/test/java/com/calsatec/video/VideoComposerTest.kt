/*
 * Drives the quick video composer inside the running MainActivity through Screen. It then reads
 * what reached the stub backend's asset and video areas. The media shadows let the app open local
 * MP4 files. submit() types the prompt, waits for the estimate, presses generate, waits for the
 * stored batch, and then calls QuickVideoBatchWorker.doWork itself for that batch instead of
 * waiting on WorkManager, finally returning the completed shot. One case checks the model picker's
 * grouping, and one calls orderedUpload directly with no screen.
 */
package com.calsatec.video

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.work.ListenableWorker
import com.calsatec.data.ModelGroupCatalog
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedPublicModel
import com.calsatec.data.QuickVideoBatchWorker
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.StoryboardShot
import com.calsatec.stubs.AssetArea
import com.calsatec.stubs.VideoArea
import com.calsatec.testing.Screen
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launchSignedIn
import com.calsatec.ui.screens.VideoModelPickerDialog
import com.calsatec.ui.screens.orderedUpload
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import android.webkit.MimeTypeMap
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The quick video composer through the running app: the reference strip and the first/last-frame mode. */
@Config(qualifiers = "w411dp-h2400dp-xxhdpi", shadows = [ClipExtractorShadow::class, ClipRetrieverShadow::class])
@RunWith(RobolectricTestRunner::class)
class VideoComposerTest {
    /**
     * The chain makes stub the outer rule, so the backend, key store and app singletons are ready
     * before the compose rule starts and are torn down after it.
     */
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun theModelPickerListsAGroupThatReappearsAfterAnother() {
        // The sign-in also syncs the stub's model groups, which the next wait relies on.
        val screen = stub.launchSignedIn(compose)
        val prefs = PreferencesManager(stub.app)
        // The sign-in's own model sync writes the stand-in's groups first.
        screen.waitUntil { ModelGroupCatalog.read(prefs, "video").isNotEmpty() }
        // Each model's group name is "组" plus its group id.
        fun model(id: String, group: String) = UnifiedPublicModel(id, "video", id, JSONObject(), JSONObject(), groupId = group, groupName = "组$group")
        // Overwrites the synced groups, and g1 comes back after g2 in this list.
        ModelGroupCatalog.save(prefs, "video", listOf(model("m1", "g1"), model("m2", "g2"), model("m3", "g1")))
        val apis = listOf("m1", "m2", "m3").map { MotionApiConfig(id = it, name = it, selectedModel = it, billingModelKey = it) }
        (screen.activity as ComponentActivity).setContent { VideoModelPickerDialog(apis, null, prefs, {}, { _, _ -> }) }
        // m3 is the last model, so once it shows, the whole list has been composed.
        screen.waitFor("m3")
        // The group's chip, and a heading before m1 and again before m3.
        assertEquals(3, compose.onAllNodesWithText("组g1").fetchSemanticsNodes().size)
    }

    @Test
    fun aReferenceAddedToTheStripIsMentionedAndGoesWithTheTask() {
        val screen = openComposer()
        screen.click("参考生视频")
        // Each png() call writes a new file under the app cache.
        val reference = png("ref.png")
        compose.pickFromPhone(screen, "添加图片", reference)
        // "图1" appears once the first image has joined the strip.
        screen.waitFor("图1")
        // The audio slot opens the document picker for audio files at once; the model takes one audio.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/wav")
        // Bytes 0 to 63 give the audio its own contents to match against the uploads.
        val sound = File(stub.app.cacheDir, "sound.wav").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        compose.onAllNodesWithContentDescription("添加音频")[0].performSemanticsAction(SemanticsActions.OnClick)
        val picker = screen.answerPicker(sound)
        assertEquals(listOf("audio/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        // After one audio is added, the audio slot is no longer shown.
        screen.waitUntil { compose.onAllNodesWithContentDescription("添加音频").fetchSemanticsNodes().isEmpty() }

        // Both mentioned references go with the task, the audio by its alias 音频2.
        val shot = submit(screen, "@图1 的小猫在海边奔跑，配上 @音频2")
        assertEquals("@图1 的小猫在海边奔跑，配上 @音频2", shot.visualPrompt)
        val assets = stub.backend.area(AssetArea::class.java).all()
        // ByteArray equality is by identity, so the contents are compared as lists, within a set
        // that ignores upload order.
        assertEquals(setOf(reference.readBytes().toList(), sound.readBytes().toList()), assets.map { it.bytes.toList() }.toSet())
        // The one task's asset ids must equal every uploaded asset id, no more and no fewer.
        assertEquals(assets.map { it.id }.toSet(), stub.backend.area(VideoArea::class.java).tasks.values.single().assetIds.toSet())
    }

    @Test
    fun theFirstLastFrameModeSendsBothFramesAndNeedsTheFirst() {
        val screen = openComposer()
        screen.click("首尾帧")
        screen.waitFor("首帧")
        // The estimate has to show before generate is pressed, so the refusal below comes from the
        // missing first frame.
        setPrompt("镜头从白天推到夜晚")
        waitForEstimate(screen)
        screen.click("生成视频")
        screen.waitFor("请先上传首帧")

        compose.pickFromPhone(screen, "上传首帧", png("first.png"))
        compose.pickFromPhone(screen, "上传尾帧", png("last.png"))
        // A quick video sends only the references its prompt mentions: the frames as @首帧 and @尾帧.
        val shot = submit(screen, "@首帧 镜头从白天推到夜晚 @尾帧")
        assertTrue(shot.firstFrameReferenceAssetId.isNotBlank() && shot.lastFrameReferenceAssetId.isNotBlank())
        val uploaded = stub.backend.area(AssetArea::class.java).all()
        // Only the two frames were uploaded.
        assertEquals(2, uploaded.size)
        assertEquals(uploaded.map { it.id }.toSet(), stub.backend.area(VideoArea::class.java).tasks.values.single().assetIds.toSet())
    }

    @Test
    fun theStripKeepsItsUploadOrderDropsRemovedEntriesAndAppendsNewOnes() {
        // Four content URIs, one per media kind.
        val (a, b, c, d) = listOf("a.png", "b.mp4", "c.wav", "d.png").map { Uri.parse("content://media/$it") }
        // b was added before a; c is removed; d is new.
        assertEquals(listOf(b, a, d), orderedUpload(order = listOf(b, c, a), images = listOf(a, d), videos = listOf(b), audios = emptyList(), references = listOf(b, c, a)))
    }

    private fun openComposer(): Screen {
        val screen = stub.launchSignedIn(compose)
        screen.click("视频")
        // The stub's video model name shows once the composer has loaded its models.
        screen.waitFor("Stub Video")
        return screen
    }

    private fun png(name: String) = File(stub.app.cacheDir, name).apply {
        // Sets one pixel from the name's hash, so frames with different names differ in bytes.
        // TYPE_INT_RGB keeps only the low 24 bits.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, name.hashCode()) }, "png", this)
    }

    private fun setPrompt(prompt: String) {
        // Uses the first text field on screen, which here is the prompt box.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(prompt)
    }

    private fun waitForEstimate(screen: Screen) =
        screen.waitUntil { compose.onAllNodesWithText("本次预估", substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Types [prompt], waits for the estimate, submits, and runs the batch worker to its end. */
    private fun submit(screen: Screen, prompt: String): StoryboardShot {
        setPrompt(prompt)
        waitForEstimate(screen)
        screen.click("生成视频")
        val repository = VideoProjectRepository(stub.app)
        // Pressing generate stores a batch, and single() below fails if more than one was stored.
        screen.waitUntil { repository.load().batches.isNotEmpty() }
        val batch = repository.load().batches.single()
        val result = runBlocking { QuickVideoBatchWorker(stub.app, quickVideoWorkerParameters(batch.id)).doWork() }
        // The repository dump is the failure message, so a failed run shows the stored state.
        assertEquals(repository.load().toString(), ListenableWorker.Result.success(), result)
        // Assumes the composer made exactly one project with one episode and one shot.
        val shot = repository.load().projects.single().episodes.single().shots.single()
        assertEquals("completed", shot.status)
        return shot
    }

}
