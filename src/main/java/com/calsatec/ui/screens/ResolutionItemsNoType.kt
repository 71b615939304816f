package com.calsatec.ui.screens

// Resolution items carry no content type.
object ResolutionItemsNoType : Function1<Any?, Nothing?> {
    /**
     * A null type for every item lets all chips share reusable slots.
     */
    override fun invoke(item: Any?) = null
}
