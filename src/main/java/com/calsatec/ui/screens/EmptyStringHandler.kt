package com.calsatec.ui.screens

/**
 * 空的 (String) -> Unit 默认回调
 */
internal object EmptyStringHandler : (String) -> Unit {
    /**
     * Ignores its argument; one shared instance serves as the no-op default.
     */
    override fun invoke(it: String) {}
}
