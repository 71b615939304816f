/*
 * Covers the credits side of settings against the stub backend: redeem codes, the ledger and its
 * filter, display in yuan, recharge orders and the referral page. Codes are issued through
 * AccountArea and redeemed either through the UI or through RemoteCredits.redeem, after which ↻
 * reloads the balance. Recharge tests read orders back through UnifiedAppApi; the orders stay
 * pending because nothing pays them.
 */
package com.calsatec.settings

import android.content.ClipboardManager
import android.content.Intent
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RemoteCredits
import com.calsatec.data.UnifiedAppApi
import com.calsatec.stubs.AccountArea
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Balance, ledger, recharge, redeem, order history and referrals of the settings tab. */
// With the screen-size qualifier a text field in a dialog idles under Robolectric (robolectric/robolectric#8460).
@Config(qualifiers = "xxhdpi")
@RunWith(RobolectricTestRunner::class)
class SettingsBalanceTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * A getter, so it resolves against the current test's backend.
     */
    private val area get() = stub.backend.area(AccountArea::class.java)

    @Test
    fun aRedeemCodeAddsItsCreditsOnce() {
        val code = area.issueRedeemCode(100.0)
        val screen = openSettings(stub, compose)
        screen.click("账号管理")
        screen.click("使用兑换码")
        // The code is typed in lower case the first time, and the redemption is still expected to
        // succeed.
        typeInDialog(compose, 0, code.lowercase())
        screen.click("立即兑换")
        // The toast is the only confirmation the dialog gives, so the test waits on its text.
        compose.advanceUntil { ShadowToast.getTextOfLatestToast() == "兑换已完成，到账原授权账户" }
        // Checked on the server, not only on screen.
        assertEquals(100.0, stub.backend.credits(accountId()), 0.0)
        screen.click("使用兑换码")
        typeInDialog(compose, 0, code)
        screen.click("立即兑换")
        // Reusing the same code, as issued, is refused as used, so credits are added only once.
        compose.advanceUntil { compose.shows("兑换码无效或已使用") }
    }

    @Test
    fun theLedgerListsEntriesAndFiltersThem() {
        val screen = openSettings(stub, compose)
        // The redemption happens behind the UI, so ↻ is needed before 50 积分 can show.
        runBlocking { RemoteCredits.redeem(PreferencesManager(stub.app), area.issueRedeemCode(50.0)) }
        screen.click("\u21bb")
        screen.waitFor("50 积分")
        screen.click("收支明细")
        screen.waitFor("兑换码兑换")
        screen.click("消费")
        // The only ledger entry is a redemption, so the 消费 filter leaves nothing to list.
        screen.waitFor("暂无符合条件的记录")
    }

    @Test
    fun balancesShowInYuanWhenTheBackendBillsInCny() {
        stub.backend.setBillingDisplayMode("cny")
        val screen = openSettings(stub, compose)
        runBlocking { RemoteCredits.redeem(PreferencesManager(stub.app), area.issueRedeemCode(125.0)) }
        screen.click("\u21bb")
        // 125 credits show as ¥12.50, so in cny mode 10 credits display as 1 yuan.
        screen.waitFor("¥12.50")
    }

    @Test
    fun rechargeCreatesAnOrderThatStaysUnpaid() {
        val screen = openSettings(stub, compose)
        screen.click("立即充值")
        screen.waitFor("继续支付")
        screen.click("微信支付")
        screen.click("继续支付")
        // Continuing a WeChat payment opens an https URL through an ACTION_VIEW intent; waiting
        // for that intent ensures the order was created.
        screen.waitUntil { shadowOf(stub.app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val view = shadowOf(stub.app).nextStartedActivity
        assertTrue(view.dataString!!.startsWith("https://"))
        // Nothing pays the order, so polling ends without a paid status.
        compose.advanceUntil(stepMs = 2_000, timeoutMs = 60_000) { compose.shows("尚未确认到账；如已支付，请稍后刷新账户记录") }
        val orders = runBlocking { UnifiedAppApi.accountRequest(PreferencesManager(stub.app), "/api/v1/recharge/orders") }.getOrThrow().getJSONArray("items")
        assertEquals(1, orders.length())
        assertEquals("pending", orders.getJSONObject(0).getString("status"))
        // The order is stored at 1000 cents, and the single order stays pending.
        assertEquals(1000, orders.getJSONObject(0).getInt("amountCents"))
    }

    @Test
    fun rechargeRecordsListTheAccountsOrders() {
        val screen = openSettings(stub, compose)
        val order = runBlocking { UnifiedAppApi.createRechargeOrder(PreferencesManager(stub.app), 5000, "alipay") }.getOrThrow()
        screen.click("充值记录")
        // 5000 cents show as ¥50.0 in the records list, marked 待支付.
        screen.waitFor("¥50.0")
        assertTrue(screen.has("待支付"))
        // Querying by order id also reports pending.
        assertEquals("pending", runBlocking { UnifiedAppApi.rechargeOrderStatus(PreferencesManager(stub.app), order.orderId) }.getOrThrow().status)
    }

    @Test
    fun theReferralPageShowsTheInviteCodeAndTheInvitedFriends() {
        val screen = openSettings(stub, compose)
        val code = stub.backend.profile(accountId()).get("inviteCode").asString
        // Email verification is turned off so the raw register call succeeds without a code.
        stub.backend.setEmailVerificationEnabled(false)
        // Registering with this account's inviteCode links the new friend to it.
        val register = JSONObject().put("email", "friend@example.com").put("password", "password123").put("display_name", "好友甲").put("invite_code", code)
        OkHttpClient().newCall(Request.Builder().url(stub.servers.backendUrl() + "/api/v1/app/auth/register").post(register.toString().toRequestBody()).build()).execute().use { assertTrue(it.isSuccessful) }
        screen.click("邀请返利")
        screen.waitFor(code)
        screen.click("复")
        // 复 is the copy button; the clipboard must then hold the invite code.
        assertEquals(code, stub.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        screen.click("好友")
        screen.waitFor("好友甲")
    }

    /**
     * Read from the stored session, so it is valid only while signed in.
     */
    private fun accountId(): String = PreferencesManager(stub.app).getAppAccountSession()!!.user.id
}
