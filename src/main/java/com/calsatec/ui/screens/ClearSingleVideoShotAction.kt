/*
 * Callback that clears the pending single-video shot by setting the held state to null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.model.StoryboardShot

private class ClearSingleVideoShotAction(private val pendingSingleVideoShot: MutableState<StoryboardShot?>) : () -> Unit {
    override fun invoke() {
        pendingSingleVideoShot.value = null
    }
}
