/*
 * Defines the transition identifiers a timeline clip can store, gathers them in options and maps
 * each one to a display label.
 */
package com.calsatec.model

object EpisodeTransition {
    const val CUT = "cut"
    const val FADE_BLACK = "fade_black"
    const val DISSOLVE = "dissolve"
    const val FLASH = "flash"
    const val SLIDE_LEFT = "slide_left"
    const val SLIDE_RIGHT = "slide_right"
    const val ZOOM = "zoom"

    val options = listOf(CUT, FADE_BLACK, DISSOLVE, FLASH, SLIDE_LEFT, SLIDE_RIGHT, ZOOM)

    /**
     * Any string not matched above, CUT included, reaches the else branch and gets the hard-cut
     * label.
     */
    fun label(value: String): String {
        return when (value) {
            FADE_BLACK -> "黑场淡入"
            DISSOLVE -> "柔和溶解"
            FLASH -> "闪白"
            SLIDE_LEFT -> "左移"
            SLIDE_RIGHT -> "右移"
            ZOOM -> "缩放"
            else -> "硬切"
        }
    }

    fun isRendered(value: String): Boolean = value in options
}
