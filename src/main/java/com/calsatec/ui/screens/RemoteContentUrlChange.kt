/*
 * Text field change callback that copies each edit into the shared url state, which the test and
 * save actions read.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class RemoteContentUrlChange(
    private val url: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        url.value = it
    }
}
