/*
 * Opens the media preview for the given URI string and sets the audio flag to true, unlike
 * PreviewVideoMediaAction, which sets it false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

@PublishedApi
internal class PreviewAudioMediaAction(private val previewMediaUriState: MutableState<String>, private val previewMediaIsAudioState: MutableState<Boolean>) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) {
        previewMediaUriState.value = it
        previewMediaIsAudioState.value = true
    }
}
