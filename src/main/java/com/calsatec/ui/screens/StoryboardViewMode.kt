/*
 * Lists the two storyboard view modes, each with its on-screen label.
 */
package com.calsatec.ui.screens

internal enum class StoryboardViewMode(val label: String) {
    LIST("紧凑列表"),
    BOARD("故事板")
}
