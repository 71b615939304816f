/*
 * Works out which aspect ratios, resolutions, durations and native-audio flag a storyboard video
 * can offer for a chosen motion API. With no API it returns generic lists. Otherwise it loads the
 * capability manifest and finds the capability probed for the API's base URL and selected model.
 * It then picks either the API's own configured lists or the probed ones. Private helpers trim,
 * dedupe and sort every list before it is returned.
 */
package com.calsatec.data

import android.content.Context

import com.calsatec.model.MotionApiConfig

import java.util.Locale

object StoryboardVideoParameterSupportResolver {
    private val genericRatios = listOf("auto", "1:1", "3:4", "4:3", "4:5", "9:16", "16:9", "21:9")
    private val genericResolutions = listOf("auto", "480p", "512p", "540p", "720p", "768p", "1080p", "2k", "4k")

    fun resolve(context: Context, api: MotionApiConfig?): StoryboardVideoParameterSupport {
        if (api == null) {
            return StoryboardVideoParameterSupport(
                isBuiltIn = false,
                ratios = genericRatios,
                resolutions = genericResolutions,
                durationsSeconds = emptyList(),
                nativeAudio = null,
            )
        }
        val manifest = CapabilityRepository.get(context).load()
        val capability = EffectiveVideoCapabilityResolver.find(context, manifest, api.baseUrl, api.selectedModel)
        // An API takes explicit requests when it is server-managed, or when its id or billing key
        // starts with "builtin-video", ignoring case. Only this flag sets isBuiltIn.
        val acceptsExplicitRequest = api.serverManaged ||
            api.id.startsWith("builtin-video", ignoreCase = true) ||
            api.billingModelKey.startsWith("builtin-video", ignoreCase = true)
        val probedRatios = cleanStrings(capability?.ratios.orEmpty())
        val probedResolutions = cleanResolutions(capability?.resolutions.orEmpty())
        val ratios = if (acceptsExplicitRequest) {
            // Configured ratios win here; probed ratios are used only when the configured list
            // cleans to empty. The result can still be empty, and no "auto" is added on this
            // branch.
            cleanStrings(api.builtInVideoRatios).ifEmpty { probedRatios }
        } else {
            // "auto" always comes first and any probed "auto" is dropped, so probed
            // ["16:9","AUTO"] gives ["auto","16:9"]. With nothing probed, the generic list is
            // used.
            probedRatios.takeIf { it.isNotEmpty() }?.let { listOf("auto") + it.filterNot { value -> value.equals("auto", true) } } ?: genericRatios
        }
        val resolutions = if (acceptsExplicitRequest) {
            cleanResolutions(api.builtInVideoResolutions).ifEmpty { probedResolutions }
        } else {
            probedResolutions.takeIf { it.isNotEmpty() }?.let { listOf("auto") + it.filterNot { value -> value.equals("auto", true) } } ?: genericResolutions
        }
        // Durations have no generic fallback, so either branch can return an empty list.
        val durations = if (acceptsExplicitRequest) {
            cleanDurations(api.builtInVideoDurations).ifEmpty { cleanDurations(capability?.durationsSeconds.orEmpty()) }
        } else {
            cleanDurations(capability?.durationsSeconds.orEmpty())
        }
        return StoryboardVideoParameterSupport(
            isBuiltIn = acceptsExplicitRequest,
            ratios = ratios,
            resolutions = resolutions,
            durationsSeconds = durations,
            nativeAudio = capability?.nativeAudio,
        )
    }

    /**
     * Among values that differ only in case, the first spelling is kept, so [" 16:9", "16:9 "]
     * becomes ["16:9"].
     */
    private fun cleanStrings(values: List<String>): List<String> {
        return values
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
    }

    /**
     * Lowercasing after dedupe still merges "1080P" and "1080p" into one "1080p".
     */
    private fun cleanResolutions(values: List<String>): List<String> =
        cleanStrings(values).map { it.lowercase(Locale.ROOT) }

    /**
     * Zero and negative seconds are dropped, then the rest are deduped and sorted ascending.
     */
    private fun cleanDurations(values: List<Int>): List<Int> =
        values.filter { it > 0 }.distinct().sorted()
}
