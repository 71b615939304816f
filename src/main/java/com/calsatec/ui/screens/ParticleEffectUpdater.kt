package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal fun updateParticleEffect(
    progress: Float,
    alphaState: MutableState<Float>,
    offsetYState: MutableState<Float>,
    scaleState: MutableState<Float>
) {
    // Alpha fade in and out
    val alpha = when {
        // Peaks at 1 at progress 0.5; 0.25 and 0.75 both give 0.5.
        progress < 0.5f -> progress * 2 // Fade in
        else -> (1f - progress) * 2 // Fade out
    }
    alphaState.value = alpha
    
    // Rise from bottom to top
    val offsetY = -progress * 30f
    // Moves from 0 to -30 as progress reaches 1.
    offsetYState.value = offsetY
    
    // Slight scale variation
    val scale = 1f + progress * 0.5f
    scaleState.value = scale
}
