/*
 * Callback that sets the confirmSyncProjectSettings flag to false, as SyncProjectSettingsAction
 * also does after syncing.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseSyncDialogAction(private val confirmSyncProjectSettings: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmSyncProjectSettings.value = false
    }
}
