/*
 * Clears the image-mode input and its result as a no-argument callback. It first hands the shared
 * task-id, mode, running and status states to detachReverseTask with mode "image", then blanks the
 * chosen image, hides the result panel and empties the analysis and error text.
 */
package com.calsatec.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calsatec.data.PreferencesManager

import android.net.Uri

private class ResetImageInputAction(
    private val prefsManager: PreferencesManager,
    private val context: Context,
    private val videoReverseTaskId: MutableState<String>,
    private val imageReverseTaskId: MutableState<String>,
    private val inputMode: MutableState<String>,
    private val isAnalyzing: MutableState<Boolean>,
    private val statusMessage: MutableState<String>,
    private val selectedImageUri: MutableState<Uri?>,
    private val selectedImagePath: MutableState<String>,
    private val showResult: MutableState<Boolean>,
    private val analysisResult: MutableState<String>,
    private val errorMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        detachReverseTask(
            manager = prefsManager,
            context = context,
            videoTaskId = videoReverseTaskId,
            imageTaskId = imageReverseTaskId,
            currentMode = inputMode,
            isRunning = isAnalyzing,
            statusMessage = statusMessage,
            mode = "image"
        )
        // Both the Uri and the path are reset, so a later start in image mode sees a blank path
        // and stops with the missing-image error.
        selectedImageUri.value = null
        selectedImagePath.value = ""
        showResult.value = false
        analysisResult.value = ""
        errorMessage.value = ""
    }
}
