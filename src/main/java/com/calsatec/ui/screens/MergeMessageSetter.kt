/*
 * Adapts the shared merge message state into a (String) -> Unit log callback.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class MergeMessageSetter(
    private val mergeMessage: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        mergeMessage.value = value
    }
}
