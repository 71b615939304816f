package com.calsatec.ui.screens

/** Default content type for lazy list items: none. */
internal object NullContentType : Function1<Any?, Nothing?> {

    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
