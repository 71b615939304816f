/*
 * Builds the effective video capability for a model by overlaying the user's saved profile on the
 * catalogue entry. It also derives a candidate profile from stored runtime statistics, keyed by
 * base URL and model name.
 */
package com.calsatec.data

import android.content.Context
import com.calsatec.model.CapabilityManifest
import com.calsatec.model.ModelCapability
import com.calsatec.model.UserVideoCapabilityProfile
import com.calsatec.model.VideoCapabilityResolver

/**
 * Merges catalogue capability metadata with the user's locally saved video capability profile.
 */
object EffectiveVideoCapabilityResolver {

    /**
     * Without a saved profile the catalogue entry is returned unchanged, even if null; otherwise
     * the result is marked as user-sourced.
     */
    fun find(context: Context, manifest: CapabilityManifest, baseUrl: String, modelName: String): ModelCapability? {
        val prefs = PreferencesManager(context)
        val prebuilt = VideoCapabilityResolver.find(manifest, baseUrl, modelName)
        val user = prefs.getUserVideoCapabilityProfile(baseUrl, modelName) ?: return prebuilt
        // When the catalogue lacks the model, a bare capability serves as the base.
        val base = prebuilt ?: ModelCapability(
            id = modelName,
            source = "user"
        )

        // A user list replaces the base only when non-empty, so a profile cannot clear a catalogue
        // list.
        val ratios = user.ratios.ifEmpty { base.ratios }
        val resolutions = user.resolutions.ifEmpty { base.resolutions }
        val durations = user.durationsSeconds.ifEmpty { base.durationsSeconds }
        val inputModes = user.inputModes.ifEmpty { base.inputModes }
        // Zero or less counts as unset: user 0 with base 4 gives 4.
        val maxRefs = if (user.maxReferenceImages > 0) user.maxReferenceImages else base.maxReferenceImages
        val nativeAudio = user.nativeAudio ?: base.nativeAudio
        // Frame fields are only ever added; a false or null flag leaves the base mapping as it is.
        val endpoint = base.endpoint.copy(
            fieldMap = base.endpoint.fieldMap.toMutableMap().apply {
                if (user.firstFrame == true) put("first_frame", this["first_frame"] ?: "first_frame")
                if (user.lastFrame == true) put("last_frame", this["last_frame"] ?: "last_frame")
            }.toMap()
        )
        return base.copy(
            inputModes = inputModes,
            ratios = ratios,
            resolutions = resolutions,
            durationsSeconds = durations,
            maxReferenceImages = maxRefs,
            nativeAudio = nativeAudio,
            endpoint = endpoint,
            source = "user"
        )
    }

    fun fromObserved(context: Context, baseUrl: String, modelName: String): UserVideoCapabilityProfile? {
        val observed = PreferencesManager(context).getVideoModelRuntimeStats(baseUrl, modelName)
        // Null when there are no successes and no observed ratios or resolutions.
        if (observed.successCount <= 0 && observed.observedRatios.isEmpty() && observed.observedResolutions.isEmpty()) {
            return null
        }
        return UserVideoCapabilityProfile(
            ratios = observed.observedRatios,
            resolutions = observed.observedResolutions,
            durationsSeconds = observed.observedDurationsSeconds,
            inputModes = observed.observedInputModes,
            nativeAudio = observed.observedNativeAudio
        )
    }
}
