/*
 * Opens the media preview for the given URI string and marks it as video by setting the audio flag
 * to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

@PublishedApi
internal class PreviewVideoMediaAction(private val previewMediaUriState: MutableState<String>, private val previewMediaIsAudioState: MutableState<Boolean>) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) {
        previewMediaUriState.value = it
        previewMediaIsAudioState.value = false
    }
}
