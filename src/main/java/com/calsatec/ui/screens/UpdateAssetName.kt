/*
 * Writes each edited name string into the shared name state, untrimmed.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class UpdateAssetName(private val nameState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        nameState.value = it
    }
}
