/*
 * Defines fixed brand colors and theme-aware colors that choose a light or dark value from
 * ThemeState.isLight. The getters read that flag on every access, so a value follows the current
 * theme wherever it is read. Because the flag is Compose state, reading these getters during
 * composition makes that composition update when the theme is toggled. surfaceColor lets code
 * written against dark colors get matching light ones.
 */
package com.calsatec.ui.theme

import androidx.compose.ui.graphics.Color

val Purple700 = Color(0xFF3478F6)
val Purple800 = Color(0xFF245FDB)
val Primary = Purple700
val GradientStart = Primary
val GradientEnd = Purple800
val AccentGreen = Color(0xFF3478F6)
val AccentGreenDark = Color(0xFF245FDB)
val AccentRed = Color(0xFFEF6A6A)
val InputFocusBorder = Color(0xFF76A7FF)

// Light theme base colors
private val LightBackground1 = Color(0xFFF4F6F9)
private val LightBackground2 = Color(0xFFFFFFFF)
private val LightBackground3 = Color(0xFFE8EDF3)
private val LightCard = Color.White
private val LightSelectedSurface = Color(0xFFE5EEFF)
private val LightErrorSurface = Color(0xFFFFE9E9)
private val LightWarningSurface = Color(0xFFFFF3D9)

// ── Semantic colors ───────────────────────────────────────────────────
val darkBackground1 get() = if (ThemeState.isLight) LightBackground1 else Color(0xFF15181D)
val darkBackground2 get() = if (ThemeState.isLight) LightBackground2 else Color(0xFF1D2229)
val darkBackground3 get() = if (ThemeState.isLight) LightBackground3 else Color(0xFF282F38)

val backgroundPrimary get() = darkBackground1
val backgroundCard get() = if (ThemeState.isLight) LightCard else Color(0xFF1D2229)
val selectedSurface get() = if (ThemeState.isLight) LightSelectedSurface else Color(0xFF23324B)
val errorSurface get() = if (ThemeState.isLight) LightErrorSurface else Color(0xFF2B191F)
val warningSurface get() = if (ThemeState.isLight) LightWarningSurface else Color(0xFF211D16)
val warningTextColor get() = Color(if (ThemeState.isLight) 0xFF8A4B08 else 0xFFFFC46B)

/** Maps a dark-theme surface color to its light-theme counterpart when the light theme is active. */
fun surfaceColor(darkColor: Color): Color {
    // In the dark theme the input passes through unchanged.
    if (!ThemeState.isLight) return darkColor
    // Matching uses Color equality, so only these exact values map; any other input becomes the
    // fallback shade, e.g. an unlisted card color gives the fallback rather than LightCard.
    return when (darkColor) {
        Color(0xFF151618), Color(0xFF191A1D), Color(0xFF1B1C1F), Color(0xFF202124) -> LightBackground1
        Color(0xFF20262E), Color(0xFF24262A), Color(0xFF25272B), Color(0xFF2B2D31) -> LightCard
        Color(0xFF29364C), Color(0xFF293E62), Color(0xFF23324B) -> LightSelectedSurface
        Color(0xFF33363C), Color(0xFF3C4048) -> LightBackground3
        else -> Color(0xFFEDF1F5)
    }
}

/**
 * Each text getter builds a new Color from one of two packed ARGB values on every read.
 */
val textPrimary get() = Color(if (ThemeState.isLight) 0xFF202833 else 0xFFF3F5F7)
val textSecondary get() = Color(if (ThemeState.isLight) 0xFF485566 else 0xFFB5BEC9)
val textTertiary get() = Color(if (ThemeState.isLight) 0xFF566477 else 0xFF8994A1)

// ── Semantic aliases ──────────────────────────────────────────────────
val surfaceText get() = textPrimary
/**
 * Its light value is the same shade that surfaceColor returns as its fallback.
 */
val cardBackground get() = Color(if (ThemeState.isLight) 0xFFEDF1F5 else 0xFF20262E)
val cardBorder get() = Color(if (ThemeState.isLight) 0xFFB8C4D2 else 0xFF343D48)
val inputBackground get() = if (ThemeState.isLight) Color.White else Color(0xFF1B2027)
val inputBorder get() = Color(if (ThemeState.isLight) 0xFFAAB8C8 else 0xFF343D48)
