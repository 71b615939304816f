package com.calsatec.ui.screens

/**
 * Always yields null for any item; Compose then falls back to position-based keys.
 */
data object DramaScriptNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null // Default content type: none
}
