/*
 * Renders the export button text, which shows a packing-in-progress message while busy is true and
 * a generate-ZIP label otherwise.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.ExportButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "正在打包…" else "生成 ZIP")
}
