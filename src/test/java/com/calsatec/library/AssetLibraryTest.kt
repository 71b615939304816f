package com.calsatec.library

import androidx.activity.compose.setContent
import androidx.compose.ui.test.onAllNodesWithText
import com.calsatec.data.AppAccountApi
import com.calsatec.data.AssetLibraryStore
import com.calsatec.data.LibraryAsset
import com.calsatec.data.PreferencesManager
import com.calsatec.model.GeneratedImage
import com.calsatec.stubs.AssetArea
import com.calsatec.testing.Screen
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import com.calsatec.testing.launch
import com.calsatec.testing.launchSignedIn
import kotlinx.coroutines.runBlocking
import com.calsatec.ui.components.AssetLibraryDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AssetLibraryTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private val remote get() = stub.backend.area(AssetArea::class.java)

    /** The image tab that opens the dialog joins with issue 6, so the dialog is shown on the signed-in activity. */
    private fun openLibrary(): Screen {
        val screen = stub.launchSignedIn(compose)
        (screen.activity as androidx.activity.ComponentActivity).setContent { AssetLibraryDialog(onDismiss = {}) }
        screen.waitFor("我的素材库")
        return screen
    }

    private fun Screen.clickLast(text: String) = click(text, compose.onAllNodesWithText(text).fetchSemanticsNodes().size - 1)

    @Test
    fun importGeneratedImageThenRenameMoveAndDeleteSyncWithTheAccount() {
        val png = File(stub.app.filesDir, "generated.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        PreferencesManager(stub.app).addGeneratedImage(
            GeneratedImage(id = "g1", url = "", prompt = "一只猫", timestamp = 1L, localPath = png.absolutePath)
        )
        val screen = openLibrary()
        screen.click("从生成图片导入")
        screen.click("一只猫")
        screen.click("导入")
        screen.waitUntil { remote.all().size == 1 }
        assertEquals("一只猫", remote.all().single().name)

        screen.click("一只猫")
        screen.click("重命名")
        screen.type("素材名称", "封面")
        screen.click("保存")
        screen.waitUntil { remote.all().single().name == "封面" }

        screen.click("+ 新建分类")
        screen.type("分类名称", "人物")
        screen.click("添加")
        screen.click("移动")
        screen.clickLast("人物")
        screen.waitUntil { remote.all().single().category == "人物" }

        screen.click("删除")
        screen.clickLast("删除")
        screen.waitUntil { remote.all().isEmpty() }
        assertTrue(AssetLibraryStore.load(stub.app).let { it.assets.isEmpty() && it.pendingRemoteDeletes.isEmpty() })
    }

    @Test
    fun accountAssetsArriveInTheLibraryAfterSignIn() {
        stub.backend.createAccount("user@example.com", "password123", "测试用户")
        val prefs = PreferencesManager(stub.app)
        runBlocking { AppAccountApi.login(prefs, "user@example.com", "password123").getOrThrow() }
        prefs.acceptLegalDocuments("2026-08-04")
        val accountId = prefs.getAppAccountSession()!!.user!!.id
        remote.add(accountId, "海报.png", "宣传", "image/png", byteArrayOf(9, 8, 7), "")

        val screen = Screen(compose, stub.launch().get())
        screen.waitUntil { AssetLibraryStore.load(stub.app).assets.isNotEmpty() }
        val local = AssetLibraryStore.load(stub.app)
        assertEquals(LibraryAsset.SYNCED, local.assets.single().syncState)
        assertEquals(listOf(9, 8, 7), File(local.assets.single().path).readBytes().map { it.toInt() })
        assertTrue("宣传" in local.categories)
    }
}
