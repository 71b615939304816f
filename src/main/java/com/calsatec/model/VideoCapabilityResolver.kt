/*
 * Narrows generic capability lookup to the "video" kind by delegating to ModelCapabilityResolver.
 */
package com.calsatec.model

object VideoCapabilityResolver {
    fun find(manifest: CapabilityManifest, modelName: String): ModelCapability? =
        ModelCapabilityResolver.find(manifest, modelName, "video")

    /**
     * Same lookup as above, but also matched against the provider base URL.
     */
    fun find(manifest: CapabilityManifest, baseUrl: String, modelName: String): ModelCapability? =
        ModelCapabilityResolver.find(manifest, baseUrl, modelName, "video")

    /**
     * Passes straight through, with no kind filter.
     */
    fun providerFor(manifest: CapabilityManifest, baseUrl: String): CapabilityProvider? =
        ModelCapabilityResolver.providerFor(manifest, baseUrl)
}
