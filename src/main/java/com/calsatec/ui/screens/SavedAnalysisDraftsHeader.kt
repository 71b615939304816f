/*
 * Supplies one fixed bold 14sp header text in the theme's textPrimary colour, as content for a
 * lazy list item.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.textPrimary

internal object SavedAnalysisDraftsHeader {
    /**
     * The LazyItemScope receiver lets this be passed straight to a lazy list's item call.
     */
    val Content: @Composable LazyItemScope.() -> Unit = {
        Text("已保存分析草稿", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
