package com.calsatec.ui.screens

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import com.calsatec.ui.theme.CardBorder
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.TextPrimary
import com.calsatec.ui.theme.TextTertiary

/**
 * Outlined field colours of the video and short-drama screens; the same as the asset editor's.
 */
@Composable
internal fun videoFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TextPrimary,
    unfocusedTextColor = TextPrimary,
    focusedBorderColor = Purple700,
    unfocusedBorderColor = CardBorder,
    cursorColor = Purple700,
    focusedLabelColor = Purple700,
    unfocusedLabelColor = TextTertiary
)
