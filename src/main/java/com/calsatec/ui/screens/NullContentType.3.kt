package com.calsatec.ui.screens

// Default content type for lazy list items: none.
object NullContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all items share no type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
