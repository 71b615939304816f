/*
 * Builds the same dot-and-text RowScope layout as savePromptLabel with different fixed text: a 13
 * dp circle and 10 sp text, both in labelColor, separated by 4 dp.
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
 * Nothing here is remembered; each call creates a new lambda.
 */
internal fun savedPromptLabel(
    labelColor: Color,
): @Composable RowScope.() -> Unit = {
    Box(Modifier.size(13.dp).background(labelColor, CircleShape))
    Spacer(Modifier.width(4.dp))
    Text(text = "已保存", color = labelColor, fontSize = 10.sp)
}
