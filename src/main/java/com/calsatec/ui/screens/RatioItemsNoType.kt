package com.calsatec.ui.screens

// Ratio items carry no content type.
object RatioItemsNoType : Function1<Any?, Nothing?> {
    /**
     * Every item reports the same null type, so any chip may reuse another's slot.
     */
    override fun invoke(item: Any?) = null
}
