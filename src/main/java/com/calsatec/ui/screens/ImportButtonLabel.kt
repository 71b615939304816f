/*
 * Draws the label inside the import button. While the shared importing flag is true it shows a
 * small white spinner and an in-progress caption; otherwise it shows the confirm caption.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class ImportButtonLabel(private val isImporting: MutableState<Boolean>) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
            // Reading the flag here makes this composable recompose whenever an import starts or
            // finishes.
            if (isImporting.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = Color.White,
                )
                // Leaves a 7 dp gap so the spinner does not touch the caption.
                Spacer(modifier = Modifier.width(7.dp))
            }
            Text(if (isImporting.value) "正在加入" else "确认加入")
        }
}
