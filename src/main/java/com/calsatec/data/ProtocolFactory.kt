package com.calsatec.data

import com.calsatec.data.protocols.CustomImageProtocol
import com.calsatec.data.protocols.DoubaoArkProtocol
import com.calsatec.data.protocols.OpenAIProtocol
import com.calsatec.data.protocols.StableDiffusionProtocol
import com.calsatec.data.protocols.UnifiedMediaProtocol
import com.calsatec.model.ApiConfig

/** Picks the image protocol for a configuration the app calls directly (not server-managed). */
object ProtocolFactory {
    /** What the worker runs: AdaptiveImageProtocol, which retries once with a corrected endpoint. */
    fun create(config: ApiConfig, preferencesManager: PreferencesManager): ImageGenProtocol =
        AdaptiveImageProtocol(preferencesManager)

    /**
     * The protocol of the configured API protocol. An OpenAI-style config whose profile names the
     * media_generate format goes to UnifiedMediaProtocol.
     */
    fun createDirect(config: ApiConfig, preferencesManager: PreferencesManager): ImageGenProtocol =
        when (config.getApiProtocol()) {
            ApiProtocol.DOUBAO_ARK -> DoubaoArkProtocol()
            ApiProtocol.STABLE_DIFFUSION -> StableDiffusionProtocol()
            ApiProtocol.CUSTOM -> CustomImageProtocol(preferencesManager)
            ApiProtocol.OPENAI_STANDARD ->
                if (config.runtimeImageProfile?.apiFormat.equals("media_generate", ignoreCase = true)) {
                    UnifiedMediaProtocol(preferencesManager)
                } else {
                    OpenAIProtocol(preferencesManager)
                }
        }
}
