/*
 * Wraps content in MaterialTheme using one of two fixed color schemes. Outside edit mode it also
 * makes the window's status bar transparent and sets the system bar icon style to suit the chosen
 * scheme.
 */
package com.calsatec.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView

private val DarkColorScheme = darkColorScheme(
    primary = Purple700,
    secondary = Purple800,
    tertiary = AccentGreen,
    background = Color(0xFF15181D),
    surface = Color(0xFF1D2229),
)

private val LightColorScheme = lightColorScheme(
    primary = Purple700,
    secondary = Purple800,
    tertiary = AccentGreen,
    background = Color(0xFFF4F6F9),
    onBackground = Color(0xFF202833),
    surface = Color.White,
    onSurface = Color(0xFF202833),
    surfaceVariant = Color(0xFFEDF1F5),
    onSurfaceVariant = Color(0xFF485566),
    outline = Color(0xFFB8C4D2),
)

@Composable
fun CalsaTecTheme(
    darkTheme: Boolean = !ThemeState.isLight,
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    val view = LocalView.current
    // This step is skipped when the view is in edit mode, such as a layout preview.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar settings are applied
        // again whenever darkTheme changes.
        SideEffect {
            // The view's context must be an Activity, or this cast throws.
            val window = (view.context as android.app.Activity).window
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            val insetsController = androidx.core.view.WindowCompat.getInsetsController(window, view)
            // These flags are set only in the light theme, giving dark icons on the light bars.
            insetsController.isAppearanceLightStatusBars = !darkTheme
            insetsController.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        content = content
    )
}
