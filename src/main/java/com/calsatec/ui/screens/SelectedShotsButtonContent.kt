/*
 * Builds the row content for the batch-creation button: a check icon, a 6 dp gap, then a bold
 * label ending in the selected shot count in parentheses.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calsatec.model.StoryboardShot

/**
 * The returned lambda captures the caller's already-filtered list, so three selected shots show
 * "(3)".
 */
internal fun SelectedShotsButtonContent(
    selectedShots: List<StoryboardShot>
): @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Check, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("创建生成批次 (${selectedShots.size})", fontWeight = FontWeight.Bold)
}
