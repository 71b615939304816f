/*
 * Renders a row's secondary-colored dismiss label: a keep-shots-and-match-later wording when
 * showing analysis results, otherwise cancel.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsatec.ui.theme.textSecondary

internal class ProjectAssetMatchActionText(
    private val isAnalysisResult: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        Text(if (isAnalysisResult) "保留分镜，稍后匹配" else "取消", color = textSecondary)
    }
}
