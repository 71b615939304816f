/*
 * Closes the detail view by setting the shared showDetail state to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class HideDetailAction(private val showDetail: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDetail.value = false
    }
}
