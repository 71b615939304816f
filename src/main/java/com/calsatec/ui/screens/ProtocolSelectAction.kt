/*
 * Click handler that writes its fixed protocol string into the shared protocol state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ProtocolSelectAction(
    private val protocol: String,
    private val protocolState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        protocolState.value = protocol
    }
}
