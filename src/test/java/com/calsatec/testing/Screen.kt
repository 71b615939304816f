package com.calsatec.testing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Reads and drives the activity's Compose screens (every window, dialogs included) through their semantics. */
class Screen(private val compose: ComposeTestRule, val activity: Activity) {
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /** Every text on screen, window by window, in semantics order. */
    fun texts(): List<String> {
        compose.waitForIdle()
        return compose.onAllNodes(isRoot()).fetchSemanticsNodes()
            .flatMap { root -> root.all().flatMap { it.texts() } }
            .filter { it.isNotBlank() }
    }

    fun has(text: String): Boolean = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [condition], letting the main looper run what background work posts to it. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    fun waitFor(text: String, timeoutMs: Long = 15_000) {
        runCatching { waitUntil(timeoutMs) { has(text) } }
            .onFailure { throw IllegalStateException("\"$text\" did not appear; screen shows ${texts()}", it) }
    }

    fun click(text: String, index: Int = 0) {
        waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().size > index }
        compose.onAllNodesWithText(text)[index].performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Answers the picker the screen just started with [file]; returns the picker's intent. */
    fun answerPicker(file: File): Intent {
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return picker.intent
    }

    /** Types into the text field whose placeholder reads [hint]. */
    fun type(hint: String, value: String) {
        waitFor(hint)
        compose.onAllNodesWithText(hint)[0].performTextReplacement(value)
    }
}
