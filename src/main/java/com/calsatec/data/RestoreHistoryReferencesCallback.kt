/*
 * A string callback that ignores its argument and does nothing.
 */
package com.calsatec.data

private object RestoreHistoryReferencesCallback : (String) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") value: String) = Unit
}
