/*
 * Renders the bold purple confirm label showing how many match keys are selected.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.calsatec.ui.theme.purple700

internal class ProjectAssetMatchConfirmText(
    private val selectedKeys: Set<String>,
) {
    @Composable
    fun RowScope.Content() {
        // The count is the set size, so three selected keys shows （3）.
        Text("确认写入（${selectedKeys.size}）", color = purple700, fontWeight = FontWeight.Bold)
    }
}
