/*
 * Supplies a row-scoped composable that draws one short bold text label in the purple700 theme
 * color.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.purple700

internal object ApplyAnalysisDraftLabel {
    /**
     * The fixed 10.sp size overrides whatever font size the surrounding text style sets.
     */
    @JvmField
    val Content: @Composable RowScope.() -> Unit = {
        // Text
        Text(text = "应用", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = purple700)
    }
}
