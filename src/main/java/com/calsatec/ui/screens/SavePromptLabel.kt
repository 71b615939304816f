/*
 * Builds a row-scoped composable slot that draws a 13 dp filled circle in labelColor, then a 4 dp
 * spacer, then fixed 10 sp text in the same color.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Returns the lambda rather than emitting UI, so a caller can pass it as RowScope content.
 */
internal fun savePromptLabel(
    labelColor: Color,
): @Composable RowScope.() -> Unit = {
    Box(
        modifier = Modifier
            .size(13.dp)
            .background(labelColor, CircleShape),
    )
    Spacer(Modifier.width(4.dp))
    Text(
        text = "保存提示词",
        color = labelColor,
        fontSize = 10.sp,
    )
}
