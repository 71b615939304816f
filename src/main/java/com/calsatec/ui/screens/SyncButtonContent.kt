/*
 * Draws the label of a sync button inside a Row. While the shared syncing flag is true, it shows a
 * small green spinner and the in-progress text; otherwise it shows a sync icon and the idle text.
 * Reading the MutableState value here makes the content recompose whenever the flag changes, so
 * whichever action flips the flag controls what is drawn.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.accentGreen

@Composable internal fun RowScope.SyncButtonContent(syncingCurrentConversation: MutableState<Boolean>) {
    if (syncingCurrentConversation.value) CircularProgressIndicator(Modifier.size(14.dp), color = accentGreen, strokeWidth = 2.dp)
    else Icon(Icons.Filled.Sync, contentDescription = null, modifier = Modifier.size(16.dp), tint = accentGreen)
    Spacer(Modifier.width(4.dp)); Text(if (syncingCurrentConversation.value) "同步中…" else "同步当前对话", color = accentGreen, fontSize = 12.sp)
}
