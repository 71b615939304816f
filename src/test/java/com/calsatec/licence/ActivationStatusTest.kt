/*
 * Checks the settings licence screen against a backend that refuses both activation and the trial.
 * It covers the expired-licence notice, copying the device id, and the refusal shown after each
 * button. The refusal texts are fetched from LicenseApi before the UI is opened, so the screen is
 * matched against whatever the backend actually answers.
 */
package com.calsatec.licence

import android.content.ClipboardManager
import androidx.compose.ui.test.hasText
import com.calsatec.data.LicenseApi
import com.calsatec.data.PreferencesManager
import com.calsatec.settings.advanceUntil
import com.calsatec.settings.openSettings
import com.calsatec.settings.shows
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.createAppComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings → 授权状态: the device's licence status and the activation screen, against the refusing licence stand-in. */
// With the screen-size qualifier a text field in a dialog idles under Robolectric (robolectric/robolectric#8460).
@Config(qualifiers = "xxhdpi")
@RunWith(RobolectricTestRunner::class)
class ActivationStatusTest {
    private val stub = StubBackendRule()
    private val compose = createAppComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun activationAndTrialAreRefusedAndTheDeviceStaysUnactivated() {
        val prefs = PreferencesManager(stub.app)
        // A licence that ran out: the screen says so.
        prefs.prefs.edit().putLong("activation_expiry", System.currentTimeMillis() - 60_000L).commit()
        // Calling the API first captures the exact refusal texts, so no wording is hard-coded
        // here.
        val refusal = runBlocking { LicenseApi.activate(stub.app, prefs, "HYA-AAAAA") }.exceptionOrNull()!!.message!!
        val trialRefusal = runBlocking { LicenseApi.startTrial(prefs) }.exceptionOrNull()!!.message!!
        val screen = openSettings(stub, compose)
        screen.click("授权状态")
        screen.waitFor("欢迎使用绘语AI")
        screen.waitFor("授权已到期，请联系开发商续费")

        val deviceId = prefs.getDeviceId()
        // The label shows the id cut to 24 characters, plus "..." when it is longer; clicking it
        // copies the full id.
        screen.click(deviceId.take(24) + if (deviceId.length > 24) "..." else "")
        assertEquals(prefs.getDeviceId(), stub.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        screen.type("请输入激活码", "hya-aaaaa")
        screen.click("激活")
        // The activation refusal must appear on screen before the trial button is tried.
        compose.advanceUntil { compose.shows(refusal) }
        screen.click("免费试用 1 天")
        // If both refusals share a text, the activation message is still showing, so two matching
        // nodes mean the trial's message has also appeared.
        compose.advanceUntil { compose.onAllNodes(hasText(trialRefusal)).fetchSemanticsNodes().size == if (trialRefusal == refusal) 2 else 1 }
        // After both refusals, neither the local flag nor the API's device check reports
        // activation.
        assertFalse(prefs.isActivated())
        assertFalse(LicenseApi.isDeviceActivated(prefs, prefs.getDeviceId()))
    }
}
