/*
 * Sets the shared preflight confirmation flag to true; this class never sets it back to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ShowPreflightConfirm(
    private val showPreflightConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPreflightConfirm.value = true
    }
}
