package com.calsatec.ui.screens

// Default content type: every item maps to null.
object ShortDramaShotItemNull : (Any?) -> Nothing? {
    /**
     * Returning null for every item gives all shot rows one shared content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
