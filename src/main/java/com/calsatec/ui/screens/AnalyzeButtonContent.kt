/*
 * Draws the analyze button's icon, a 6dp gap and its label, with the icon and label text both
 * chosen by the isAnalyzing flag.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.AnalyzeButtonContent(isAnalyzing: MutableState<Boolean>) {
    // Reading isAnalyzing.value here makes this composable recompose when the flag flips,
    // switching between the refresh icon and the search icon.
    Icon(if (isAnalyzing.value) Icons.Default.Refresh else Icons.Default.Search, null)
    Spacer(Modifier.width(6.dp))
    Text(if (isAnalyzing.value) "分析中..." else "分析剧本并生成分镜")
}
