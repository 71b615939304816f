package com.calsatec.testing

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.calsatec.MainActivity
import com.calsatec.data.AppAccountApi
import com.calsatec.data.PreferencesManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * A compose rule whose effect dispatcher queues work, so coroutines the screens start resume on the
 * main thread after background calls, as they do on a device.
 */
@OptIn(ExperimentalTestApi::class)
fun createAppComposeRule(): ComposeTestRule {
    val scheduler = TestCoroutineScheduler()
    return createEmptyComposeRule(StandardTestDispatcher(scheduler) + scheduler)
}

/** Starts MainActivity from the launcher, or with [intent]. */
fun StubBackendRule.launch(
    intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()

/**
 * Registers an account on the stand-in, signs in, accepts the agreement, and starts MainActivity
 * on the main screen.
 */
fun StubBackendRule.launchSignedIn(compose: ComposeTestRule, email: String = "user@example.com"): Screen {
    backend.createAccount(email, "password123", "测试用户")
    val prefs = PreferencesManager(app)
    runBlocking { AppAccountApi.login(prefs, email, "password123").getOrThrow() }
    prefs.acceptLegalDocuments("2026-08-04")
    return Screen(compose, launch().get()).also { it.waitFor("账号") }
}

/** Signs in, opens the chat tab and types [text] into the message box. */
fun StubBackendRule.openChatTyping(compose: ComposeTestRule, text: String): Screen =
    launchSignedIn(compose).also { it.click("对话"); it.type("输入消息...", text) }
