/*
 * Drives the asset library under Robolectric against the stub backend. It checks that edits made
 * in AssetLibraryStore reach the account's remote asset area, and that assets already on the
 * account come down after sign-in. Each test changes the library either through the UI or through
 * the store directly. It then runs AssetLibrarySyncWorker by hand through sync(), and reads both
 * the remote area and a fresh AssetLibraryStore.load. Along the way it follows each asset's
 * syncState and the pendingRemoteDeletes queue until both settle.
 */
package com.calsatec.library

import android.graphics.Bitmap
import androidx.work.Data
import androidx.work.ListenableWorker
import com.calsatec.data.AssetLibrarySyncWorker
import androidx.compose.ui.test.onAllNodesWithText
import com.calsatec.data.AppAccountApi
import com.calsatec.data.AssetLibraryStore
import com.calsatec.data.LibraryAsset
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import com.calsatec.model.GeneratedImage
import com.calsatec.stubs.AssetArea
import com.calsatec.testing.Screen
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launch
import com.calsatec.testing.launchSignedIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import org.json.JSONObject
import com.calsatec.testing.workerParametersOf

@RunWith(RobolectricTestRunner::class)
class AssetLibraryTest {
    /**
     * Outer rule: it starts the stub backend and provides stub.app, which every helper and
     * assertion below reads.
     */
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    /**
     * RuleChain makes stub the outer rule, so the backend is up before the compose rule launches
     * anything and is torn down after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * A getter rather than a stored value, so it resolves against the current test's backend;
     * remote.all() lists every asset the server holds.
     */
    private val remote get() = stub.backend.area(AssetArea::class.java)

    /** Opens the library from the image tab's header. */
    private fun openLibrary(signedIn: () -> Unit = {}): Screen {
        val screen = stub.launchSignedIn(compose)
        // The callback runs after sign-in but before any navigation, so data it seeds, such as a
        // generated image, already exists when the library screen reads it.
        signedIn()
        screen.click("图片")
        screen.click("素材库")
        // Waiting for the library title makes sure the screen is open before the caller's first
        // click.
        screen.waitFor("我的素材库")
        return screen
    }

    /** Runs the sync the store's edits enqueued, as WorkManager does once a network is up. */
    private fun sync() = assertEquals(
        ListenableWorker.Result.success(),
        runBlocking { AssetLibrarySyncWorker(stub.app, workerParameters()).doWork() },
    )

    /**
     * Workers here get empty input Data; the asset sync worker is still expected to return success
     * with it.
     */
    private fun workerParameters() = workerParametersOf(Data.EMPTY)

    /**
     * When the item's 删除 and the dialog's 删除 are both on screen, fetchSemanticsNodes() returns 2
     * nodes and index 1, the last in semantics order, is clicked.
     */
    private fun Screen.clickLast(text: String) = click(text, compose.onAllNodesWithText(text).fetchSemanticsNodes().size - 1)

    @Test
    fun importGeneratedImageThenDeleteItSyncsWithTheAccount() {
        // Writes a real 2×2 PNG so the imported asset has decodable bytes on disk.
        val png = File(stub.app.filesDir, "generated.png").apply {
            outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The image came from an image task on the account, so the sync adds the task's result.
        var taskId = ""
        val screen = openLibrary {
            val prefs = PreferencesManager(stub.app)
            // Submitting a task first gives the image a server task id; the sync is then expected
            // to carry that id into the remote asset's sourceTaskId.
            taskId = runBlocking { UnifiedAppApi.submitTask(prefs, JSONObject().put("kind", "image").put("prompt", "一只猫"), "g1") }.id
            prefs.addGeneratedImage(
                GeneratedImage(id = "g1", url = "", prompt = "一只猫", timestamp = 1L, localPath = png.absolutePath, serverTaskId = taskId)
            )
        }
        screen.click("从生成图片导入")
        screen.click("一只猫")
        screen.click("导入")
        // The first sync uploads the import, after which the server holds exactly one asset named
        // after the image's prompt.
        sync()
        assertEquals("一只猫" to taskId, remote.all().single().let { it.name to it.sourceTaskId })
        assertEquals(LibraryAsset.SYNCED, AssetLibraryStore.load(stub.app).assets.single().syncState)

        screen.click("一只猫")
        screen.click("删除")
        // Waiting for the dialog title first ensures the confirming 删除 exists before clickLast
        // counts the nodes.
        screen.waitFor("删除素材")
        screen.clickLast("删除")
        // The delete completes asynchronously; waiting on the store keeps sync() from running
        // before the remote delete has been queued.
        screen.waitUntil { AssetLibraryStore.load(stub.app).assets.isEmpty() }
        sync()
        assertTrue(remote.all().isEmpty())
        // After the second sync, both the local list and the queue of pending remote deletes are
        // empty.
        assertTrue(AssetLibraryStore.load(stub.app).let { it.assets.isEmpty() && it.pendingRemoteDeletes.isEmpty() })
    }

    @Test
    fun accountAssetsArriveInTheLibraryAfterSignIn() {
        stub.backend.createAccount("user@example.com", "password123", "测试用户")
        val prefs = PreferencesManager(stub.app)
        runBlocking { AppAccountApi.login(prefs, "user@example.com", "password123").getOrThrow() }
        prefs.acceptLegalDocuments("2026-08-04")
        // The account id comes from the session that login saved; remote.add files the asset under
        // that id.
        val accountId = prefs.getAppAccountSession()!!.user!!.id
        // The asset exists only on the server before launch, so it can reach the device only
        // through the sync that sign-in enqueues.
        remote.add(accountId, "海报.png", "宣传", "image/png", byteArrayOf(9, 8, 7), "")

        // Launching with the saved session is all that is needed; the test then runs the enqueued
        // sync itself.
        Screen(compose, stub.launch().get())
        sync() // enqueued by the sign-in
        val local = AssetLibraryStore.load(stub.app)
        assertEquals(LibraryAsset.SYNCED, local.assets.single().syncState)
        // Comparing bytes 9, 8, 7 shows that the download wrote the server's content to the local
        // path.
        assertEquals(listOf(9, 8, 7), File(local.assets.single().path).readBytes().map { it.toInt() })
        // The asset's category 宣传 is added to the local category list as well.
        assertTrue("宣传" in local.categories)
    }

    @Test
    fun movesAndCategoryRemovalPushMetadataAndDeletesWaitForTheServer() {
        // Sign-in through the UI only provides a session; every edit below goes through
        // AssetLibraryStore directly.
        stub.launchSignedIn(compose)
        val file = File(stub.app.filesDir, "note.txt").apply { writeText("素材") }
        // Importing a plain text file into 默认 creates a local asset that the next sync uploads.
        val asset = AssetLibraryStore.importFromPath(stub.app, file.absolutePath, "默认")!!
        sync()
        val uploaded = AssetLibraryStore.load(stub.app).assets.single()
        // The upload stores the server's id on the local asset as remoteId, which the later delete
        // queues.
        assertEquals(remote.all().single().id, uploaded.remoteId)

        AssetLibraryStore.addCategory(stub.app, "人物")
        val moved = AssetLibraryStore.moveAsset(stub.app, uploaded, "人物")
        // Moving an uploaded asset only marks it SYNC_PENDING_METADATA; the server's category
        // changes at the next sync.
        assertEquals(LibraryAsset.SYNC_PENDING_METADATA, moved.syncState)
        sync()
        assertEquals("人物", remote.all().single().category)

        AssetLibraryStore.removeCategory(stub.app, "人物")
        val back = AssetLibraryStore.load(stub.app).assets.single()
        // Removing a category sends its assets back to 默认 and marks them for another metadata
        // push.
        assertEquals("默认" to LibraryAsset.SYNC_PENDING_METADATA, back.category to back.syncState)
        AssetLibraryStore.deleteAsset(stub.app, back)
        // Deleting an uploaded asset queues its remoteId in pendingRemoteDeletes instead of
        // removing it from the server at once.
        assertEquals(listOf(uploaded.remoteId), AssetLibraryStore.load(stub.app).pendingRemoteDeletes)
        sync()
        assertTrue(remote.all().isEmpty() && AssetLibraryStore.load(stub.app).pendingRemoteDeletes.isEmpty())
        // The uploaded asset keeps the name the import gave it.
        assertEquals(asset.name, uploaded.name)
    }
}
