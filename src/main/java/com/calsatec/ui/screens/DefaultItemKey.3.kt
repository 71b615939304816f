package com.calsatec.ui.screens

// Content type used for lazy items when none is given
private object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Always returns null, whatever item it is given.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
