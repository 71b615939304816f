package com.calsatec.ui.screens

// Default content type for lazy list items: none.
object ProjectAssetMatchNullKey : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so all rows share one reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}
