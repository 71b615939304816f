/*
 * UI tests for the account page in settings, run against the stub backend: nickname change,
 * password change, avatar upload, sign-out and access-token refresh. Each test opens settings
 * through openSettings and relies on it to leave a signed-in session. It fills dialogs with
 * typeInDialog and moves the compose clock with advanceUntil. It then checks both the screen and
 * what PreferencesManager or the stub backend holds. The avatar test answers the image picker with
 * a Uri whose type comes from a registered ContentProvider and whose bytes come from a stream on
 * the shadow resolver, then fetches the upload back over HTTP.
 */
package com.calsatec.settings

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import com.calsatec.data.AppAccountApi
import java.io.ByteArrayInputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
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

/** The settings tab's account page: overview, profile, password, sign-out and the session it rests on. */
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
        // Index 0 is the dialog's first text field.
        typeInDialog(compose, 0, "新昵称")
        screen.click("确定")
        // The dialog has closed once its 确定 no longer shows; only then is the back control
        // pressed.
        compose.advanceUntil { !compose.shows("确定") }
        screen.click("\u2039")
        // After going back, the header must show the new name, and the session stores it too.
        compose.advanceUntil { compose.shows("新昵称") }
        assertEquals("新昵称", PreferencesManager(stub.app).getAppAccountSession()?.user?.displayName)
    }

    @Test
    fun passwordChangeAsksForANewSignIn() {
        val screen = openSettings(stub, compose)
        screen.click("账号管理")
        screen.click("修改密码")
        // Field order: current password, new password, then confirmation; a mismatched
        // confirmation is sent first to bring up the validation text.
        typeInDialog(compose, 0, "password123")
        typeInDialog(compose, 1, "newpassword1")
        typeInDialog(compose, 2, "newpassword2")
        screen.click("确定")
        compose.advanceUntil { compose.shows("两次输入的新密码不一致") }
        // Only the confirmation is retyped; the other two fields keep their values.
        typeInDialog(compose, 2, "newpassword1")
        screen.click("确定")
        // The login field's label appearing means the password change signed the app out.
        compose.advanceUntil { compose.shows("邮箱或手机号") }
        assertNull(PreferencesManager(stub.app).getAppAccountSession())
        // Logging in with the new password succeeds, so the server stored it.
        assertTrue(runBlocking { AppAccountApi.login(PreferencesManager(stub.app), "user@example.com", "newpassword1") }.isSuccess)
    }

    @Test
    fun aPickedAvatarIsUploadedAsMultipart() {
        val picked = Uri.parse("content://com.calsatec.test.images/avatar.png")
        // The provider answers getType with image/png for the picked Uri; the bytes come from the
        // stream registered next.
        Robolectric.setupContentProvider(PickedImages::class.java, "com.calsatec.test.images")
        shadowOf(stub.app.contentResolver).registerInputStream(picked, ByteArrayInputStream(PickedImages.PNG))
        val screen = openSettings(stub, compose)
        screen.click("账号管理")
        screen.click("更换头像")
        // The picker launch is taken from the shadow activity and answered with RESULT_OK and the
        // picked Uri.
        val pick = shadowOf(screen.activity).nextStartedActivityForResult
        shadowOf(screen.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The upload finishes asynchronously, and the profile gains avatarUrl once it does.
        screen.waitUntil { stub.backend.profile(PreferencesManager(stub.app).getAppAccountSession()!!.user.id).has("avatarUrl") }
        val url = stub.backend.profile(PreferencesManager(stub.app).getAppAccountSession()!!.user.id).get("avatarUrl").asString
        // The stored URL is relative to the backend; fetching it checks that the served type and
        // bytes match the picked image.
        OkHttpClient().newCall(Request.Builder().url(stub.servers.backendUrl() + url).build()).execute().use {
            assertEquals("image/png", it.header("Content-Type"))
            assertTrue(it.body!!.bytes().contentEquals(PickedImages.PNG))
        }
    }

    /** The type of the picked image; its bytes come from the resolver's registered stream. */
    class PickedImages : ContentProvider() {
        /**
         * Only getType returns something useful; query and insert return null, and delete and
         * update report 0 rows.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0

        companion object {
            /**
             * Fixed image bytes, served through the resolver and compared with the uploaded copy.
             */
            val PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")
        }
    }

    @Test
    fun signOutReturnsToTheLoginPage() {
        val screen = openSettings(stub, compose)
        screen.click("账号管理")
        screen.click("退出登录")
        // The login field's label shows once sign-out has taken the app back to login.
        screen.waitFor("邮箱或手机号")
        assertNull(PreferencesManager(stub.app).getAppAccountSession())
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedBeforeTheBalanceLoads() {
        val screen = openSettings(stub, compose)
        val before = PreferencesManager(stub.app).getAppAccountSession()!!.accessToken
        // Expiring tokens on the server forces the next balance request through a refresh.
        stub.backend.expireAccessTokens()
        // ↻ reloads the balance with the now-expired token.
        screen.click("\u21bb")
        // A changed stored access token shows the refresh happened; the 0 积分 balance must still
        // load afterwards.
        screen.waitUntil { PreferencesManager(stub.app).getAppAccountSession()?.accessToken != before }
        screen.waitFor("0 积分")
        assertNotEquals(before, PreferencesManager(stub.app).getAppAccountSession()?.accessToken)
    }
}
