/*
 * Holds the ratio, resolution, duration in seconds and audio mode used for storyboard generation.
 */
package com.calsatec.ui.screens

private data class StoryboardGenerationSettings(
    val ratio: String,
    val resolution: String,
    val durationSeconds: Int,
    val audioMode: String
)
