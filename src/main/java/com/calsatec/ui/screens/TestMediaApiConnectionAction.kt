/*
 * Runs a media API connection test in a coroutine and reports the outcome in testMsg. Video kinds
 * use the motion-transfer handshake, and all other kinds use model discovery to build a listing
 * message. A provider diagnosis is then appended, and isTesting brackets the whole run.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.MotionTransferProtocol
import com.calsatec.data.ProviderDoctor
import com.calsatec.data.UniversalModelDiscovery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class TestMediaApiConnectionAction(
    private val scope: CoroutineScope,
    private val kind: MediaApiKind,
    private val context: Context,
    private val isTesting: MutableState<Boolean>,
    private val testMsg: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val provider: MutableState<String>,
    private val selectedModel: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // testMsg is emptied first so that no earlier result shows while the test runs.
            isTesting.value = true; testMsg.value = ""
            // Video providers use the motion-transfer handshake; other kinds are probed via model discovery
            val listMsg = if (kind == MediaApiKind.VIDEO) {
                MotionTransferProtocol.testConnection(baseUrl.value, apiKey.value, provider.value)
            } else {
                val result = UniversalModelDiscovery.fetchAll(baseUrl.value, apiKey.value, kind.modelType)
                if (result.success) {
                    // Classified and unclassified models are merged and deduplicated before
                    // counting. For example, [a, b] plus unclassified [b, c] gives a total of 3.
                    val total = (result.models + result.unclassifiedModels).distinct().size
                    "OK: 连接成功，获取到 $total 个可选模型"
                } else "FAIL: ${result.error}"
            }
            // The diagnosis runs even when the listing failed, so testMsg shows both parts
            // separated by a newline.
            val diagnosis = ProviderDoctor.diagnose(
                context,
                baseUrl.value,
                provider.value,
                selectedModel.value,
                kind.modelType
            )
            testMsg.value = "$listMsg\n${diagnosis.summary()}"
            isTesting.value = false
        }
    }
}
