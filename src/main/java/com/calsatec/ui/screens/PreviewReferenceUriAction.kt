/*
 * Previews a reference by URI string and clears the frame slot, so the preview is not linked to
 * either frame slot.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

@PublishedApi
internal class PreviewReferenceUriAction(private val previewReferenceUriState: MutableState<String>, private val previewFrameSlotState: MutableState<String?>) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) {
        previewReferenceUriState.value = it
        previewFrameSlotState.value = null
    }
}
