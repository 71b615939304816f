package com.calsatec.settings

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import com.calsatec.testing.Screen
import com.calsatec.testing.StubBackendRule
import com.calsatec.testing.launchSignedIn
import org.robolectric.Shadows.shadowOf

/** Signs in and opens the settings tab (账号) from the bottom bar. */
internal fun openSettings(stub: StubBackendRule, compose: ComposeTestRule): Screen = stub.launchSignedIn(compose).also {
    it.click("账号")
    it.waitFor("可用余额")
}

/** Types into the [index]th text field of an open dialog (the fields hold text, so their placeholders are hidden). */
internal fun typeInDialog(compose: ComposeTestRule, index: Int, value: String) {
    compose.advanceUntil { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > index }
    compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(value)
}

/** Advances the test clock frame by frame, letting background calls finish, until [condition] holds. */
internal fun ComposeTestRule.advanceUntil(stepMs: Long = 50, timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        mainClock.advanceTimeBy(stepMs)
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met in ${timeoutMs}ms")
}

internal fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
