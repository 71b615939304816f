package com.calsatec.ui.screens

// Default content type for lazy list items: always null.
private object NullListItemContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, whatever the item is.
     */
    override fun invoke(
        item: Any?
    ): Nothing? = null
}
