/*
 * Holds the model picker's theme colors, each chosen between a light and a dark value. Every
 * property is a getter that calls ThemeState.isLight() on each read, so callers get the current
 * theme's color rather than one fixed when the object was first used.
 */
package com.calsatec.ui.components

import androidx.compose.ui.graphics.Color
import com.calsatec.ui.theme.ThemeState

/**
 * Read these inside composition or drawing, so a value picked up earlier does not go stale after a
 * theme switch.
 */
object ModelPickerColors {
    val Surface: Color get() = if (ThemeState.isLight()) Color.White else Color(0xFF21252B)
    val List: Color get() = if (ThemeState.isLight()) Color(0xFFEDF1F6) else Color(0xFF15181B)
    val Card: Color get() = if (ThemeState.isLight()) Color.White else Color(0xFF252A31)
    val Selected: Color get() = if (ThemeState.isLight()) Color(0xFFE6EFFF) else Color(0xFF243B5C)
    val Border: Color get() = if (ThemeState.isLight()) Color(0xFFBDC8D6) else Color(0xFF46525F)
    val Accent: Color get() = if (ThemeState.isLight()) Color(0xFF245FCE) else Color(0xFF99BDFF)
    val Header: Color get() = if (ThemeState.isLight()) Color(0xFFE5EDFC) else Color(0xFF293C56)
    val Group: Color get() = if (ThemeState.isLight()) Color(0xFFDDE5F0) else Color(0xFF2C3541)
    val Emphasis: Color get() = if (ThemeState.isLight()) Color(0xFFA3330B) else Color(0xFFFFBC96)
    /**
     * Price chips pair this fill with PriceBorder and use Emphasis for their text.
     */
    val PriceBackground: Color get() = if (ThemeState.isLight()) Color(0xFFFFF0E5) else Color(0xFF4B2A1C)
    val PriceBorder: Color get() = if (ThemeState.isLight()) Color(0xFFEDB28E) else Color(0xFF936346)
    /**
     * Parameter chips use this fill with ParameterBorder and ParameterText.
     */
    val ParameterBackground: Color get() = if (ThemeState.isLight()) Color(0xFFEDF2F8) else Color(0xFF333F4D)
    val ParameterBorder: Color get() = if (ThemeState.isLight()) Color(0xFFD6E0EC) else Color(0xFF506071)
    val ParameterText: Color get() = if (ThemeState.isLight()) Color(0xFF405570) else Color(0xFFD2E0EF)
}
