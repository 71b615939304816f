package com.calsatec.ui.screens

import android.content.Context
import com.calsatec.data.MotionTransferProtocol
import com.calsatec.data.ProviderDoctor
import com.calsatec.data.UniversalModelDiscovery

/** unknownModels are the listed models no category matched; they are offered too. */
internal data class MediaApiDiscoveryResult(
    val success: Boolean,
    val models: List<String> = emptyList(),
    val unknownModels: Set<String> = emptySet(),
    val error: String = ""
)

internal object MediaApiDiscovery {
    suspend fun fetch(kind: MediaApiKind, context: Context, baseUrl: String, apiKey: String): MediaApiDiscoveryResult {
        val r = UniversalModelDiscovery.fetchAll(baseUrl, apiKey, kind.modelType)
        return if (r.success) {
            MediaApiDiscoveryResult(true, (r.models + r.unclassifiedModels).distinct(), r.unclassifiedModels.toSet())
        } else {
            MediaApiDiscoveryResult(false, error = r.error)
        }
    }
}

internal object MediaModelInfo {
    /** The first model whose name holds the kind's key ("video"/"audio"), else the first one. */
    fun bestGuess(kind: MediaApiKind, models: List<String>): String =
        models.firstOrNull { it.contains(kind.modelType, ignoreCase = true) } ?: models.first()
}

internal data class MediaApiTestResult(val success: Boolean, val message: String)

internal object MediaApiTester {
    /** The list probe as TestMediaApiConnectionAction runs it, then the provider diagnosis. */
    suspend fun test(
        kind: MediaApiKind,
        context: Context,
        baseUrl: String,
        apiKey: String,
        model: String,
        provider: String,
        isVideoModelValid: Boolean
    ): MediaApiTestResult {
        val listMsg = if (kind == MediaApiKind.VIDEO) {
            MotionTransferProtocol.testConnection(baseUrl, apiKey, provider)
        } else {
            val result = UniversalModelDiscovery.fetchAll(baseUrl, apiKey, kind.modelType)
            if (result.success) "OK: 连接成功" else "FAIL: ${result.error}"
        }
        if (!listMsg.startsWith("OK")) return MediaApiTestResult(false, listMsg.removePrefix("FAIL: "))
        val diagnosis = ProviderDoctor.diagnose(context, baseUrl, provider, model, kind.modelType)
        return MediaApiTestResult(true, diagnosis.summary())
    }
}
