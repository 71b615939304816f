package com.calsatec.ui.screens

/** Default content type for project asset list items: none. */
internal object ProjectAssetNullContentType : Function1<Any?, Nothing?> {

    /**
     * Returning null places every asset item in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
