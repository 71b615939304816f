/*
 * On invoke, passes a fixed service name to the supplied onService callback.
 */
package com.calsatec.ui.screens

internal class SelectCacheService(
    private val onService: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = selectCache()

    private inline fun selectCache() {
        onService("缓存")
    }
}
