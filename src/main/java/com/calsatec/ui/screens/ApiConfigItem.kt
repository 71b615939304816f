/*
 * Draws one API config as a compact model picker card in a lazy list, marked selected when its id
 * equals selectedApiId. The card's price comes from builtInPriceText, which hands the config's
 * built-in resolution, billing and credit fields to imageModelPriceText. A click passes the
 * config's id and selected model to onSelect through SelectApiAction.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calsatec.data.imageModelPriceText
import com.calsatec.model.ApiConfig
import com.calsatec.ui.components.CompactModelPickerCard

internal class ApiConfigItem(
    private val api: ApiConfig,
    private val selectedApiId: String,
    private val onSelect: (String, String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        // For example, auto enabled, resolutions 2048 and 4096, and reference support give
        // "自动/2K/4K · 支持参考图". If no resolution text is built, takeIf drops the blank part, so the
        // result has no stray separator.
        CompactModelPickerCard(
            name = api.name,
            price = builtInPriceText(api),
            // Resolutions joined by "/", then reference-image support, joined by " · "
            capabilities = listOfNotNull(
                (if (api.builtInAutoResolutionEnabled) listOf("自动") else emptyList())
                    .plus(api.builtInResolutions.map { "${it / 1024}K" }).joinToString("/")
                    .takeIf { it.isNotBlank() },
                if (api.builtInSupportsReferenceImages) "支持参考图" else null
            ).joinToString(" · "),
            performance = api.performanceBadges,
            selected = selectedApiId == api.id,
            onClick = SelectApiAction(
                onSelect = onSelect,
                api = api
            )
        )
    }
}

// The built-in image price of a server-managed config, as the image model prices read.
internal fun builtInPriceText(api: ApiConfig): String = imageModelPriceText(
    api.builtInResolutions, api.builtInBillingMode, api.builtInCreditsPerUse, api.builtInPriceConfigured, api.builtInResolutionCredits
)
