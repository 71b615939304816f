/*
 * Save callback for the remote content URL: it stores the current field value through prefsManager
 * and then closes the dialog.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager

private class RemoteContentSaveAction(
    private val prefsManager: PreferencesManager,
    private val onDismiss: () -> Unit,
    private val url: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The URL is read and saved before onDismiss runs, so the stored value is the one shown
        // when the user clicked.
        prefsManager.saveRemoteContentUrl(url.value)
        onDismiss()
    }
}
