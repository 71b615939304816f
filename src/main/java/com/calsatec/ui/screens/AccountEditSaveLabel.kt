/*
 * Save button text that recomposes to the busy label whenever the shared busy flag becomes true.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.AccountEditSaveLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "保存中" else "保存")
}
