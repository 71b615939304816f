package com.calsatec.ui.screens

// Default content type for list items: none.
object QuickVideoHistoryDefaultKey : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every index maps to the same null type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
