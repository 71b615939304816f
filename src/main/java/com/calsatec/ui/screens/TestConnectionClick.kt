/*
 * Click handler that runs a connection test in a coroutine and shows the returned message.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.MotionTransferProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TestConnectionClick(
    private val scope: CoroutineScope,
    private val isTesting: MutableState<Boolean>,
    private val testMsg: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val provider: MutableState<String>
) : () -> Unit {
    override fun invoke() {
                scope.launch {
                    // The busy flag is raised and the old message cleared before the suspending
                    // call.
                    isTesting.value = true
                    testMsg.value = ""
                    val msg = MotionTransferProtocol.testConnection(baseUrl.value, apiKey.value, provider.value)
                    // The message is written before the flag drops, so the result is already in
                    // place when the busy state ends.
                    testMsg.value = msg
                    isTesting.value = false
                }
            }
}
