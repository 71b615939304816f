package com.calsatec.ui.screens

/**
 * Shared callback that does nothing, for slots needing a no-argument action.
 */
internal object MistFieldNoop : () -> Unit {
    override fun invoke() {}
}
