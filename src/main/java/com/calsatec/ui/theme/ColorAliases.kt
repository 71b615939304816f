/*
 * Each getter below reads its target on every access instead of storing a copy, so an alias always
 * returns what its target returns at that moment; accentCyan alone is a fixed value defined here.
 */
package com.calsatec.ui.theme

import androidx.compose.ui.graphics.Color

// Other spellings of the colours in Color.kt that the screens import.
val purple700 get() = Purple700
val purple800 get() = Purple800
val accentGreen get() = AccentGreen
val accentRed get() = AccentRed
/**
 * accentBlue is the same colour as purple700, not a separate blue.
 */
val accentBlue get() = Purple700
/**
 * accent resolves to the green accent.
 */
val accent get() = AccentGreen
val TextPrimary get() = textPrimary
val TextSecondary get() = textSecondary
val TextTertiary get() = textTertiary
val textMuted get() = textTertiary
val CardBorder get() = cardBorder
val CardBackground get() = cardBackground
val borderColor get() = cardBorder
val DarkBackground1 get() = darkBackground1
val DarkBackground2 get() = darkBackground2
val darkSurface get() = darkBackground2
val BackgroundPrimary get() = backgroundPrimary
val WarningTextColor get() = warningTextColor
val inputBg get() = inputBackground
val bgInput get() = inputBackground
/**
 * purpleLight returns the input focus border colour.
 */
val purpleLight get() = InputFocusBorder
val accentCyan = Color(0xFF22B8CF)
