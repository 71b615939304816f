/*
 * Test-connection callback. It raises the shared testing flag, then runs a coroutine that fetches
 * the typed URL without storing it and shows the result message.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.RemoteContentRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RemoteContentTestAction(
    private val scope: CoroutineScope,
    private val testing: MutableState<Boolean>,
    private val repository: RemoteContentRepository,
    private val url: MutableState<String>,
    private val message: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The flag is set before the launch, so the button label switches to its in-progress text
        // straight away.
        testing.value = true
        scope.launch {
            // Tests the typed URL, which may not be saved yet, so nothing is stored.
            val result = repository.refresh(url.value, store = false)
            message.value = result.message
            // The flag is cleared only after the message is set, which ends the in-progress label
            // once the result is shown.
            testing.value = false
        }
    }
}
