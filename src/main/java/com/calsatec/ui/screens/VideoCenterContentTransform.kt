/*
 * Builds the transition for content keyed by an integer: the new content fades in from fully
 * transparent over 180 ms while the old content fades out to transparent over 130 ms, both running
 * together.
 */
package com.calsatec.ui.screens

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

private object VideoCenterContentTransform : AnimatedContentTransitionScope<Int>.() -> ContentTransform {
    /**
     * The scope is never read, so the transition is the same whatever the initial and target
     * values are.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<Int>): ContentTransform =
        fadeIn(animationSpec = tween(180), initialAlpha = 0f) togetherWith
            fadeOut(animationSpec = tween(130), targetAlpha = 0f)
}
