/*
 * Shows a dialog listing saved script versions, where each row can restore its own version through
 * onRestore.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.calsatec.model.DramaScriptVersion

// ── Script versions ──
@Composable fun ScriptVersionDialog(versions: List<DramaScriptVersion>, onRestore: (DramaScriptVersion) -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Card {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("段落版本恢复", fontSize = 15.sp)
                // An empty list shows a notice in place of the list.
                if (versions.isEmpty()) Text("暂无字段级版本", color = androidx.compose.ui.graphics.Color(0xFF9CA3AF), fontSize = 13.sp)
                else LazyColumn(verticalArrangement = Arrangement.spacedBy(7.dp), modifier = Modifier.heightIn(max = 390.dp)) {
                    // The list is capped at 390 dp, so long histories scroll, and version ids must
                    // be unique because they key the items. Restoring does not close the dialog;
                    // closing is left to the caller through onDismiss.
                    items(versions, key = { it.id }) { version -> ScriptVersionRow(version, onRestore = { onRestore(version) }) }
                }
            }
        }
    }
}
