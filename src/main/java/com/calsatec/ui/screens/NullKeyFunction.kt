package com.calsatec.ui.screens

/**
 * 始终返回 null 的默认列表项 lambda
 */
internal object NullKeyFunction : (Any?) -> Nothing? {
    /**
     * A null key lets a lazy list fall back to keying items by position.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
