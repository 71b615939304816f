/*
 * Click handler for a first or last frame slot, holding that slot's current URI, which is null
 * when the slot is empty.
 */
package com.calsatec.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

@PublishedApi
internal class FrameSlotPickAction(private val uri: Uri?, private val slot: String, private val pendingFrameSlotState: MutableState<String>, private val showFrameSourceChoiceState: MutableState<Boolean>, private val previewFrameSlotState: MutableState<String?>, private val previewReferenceUriState: MutableState<String>) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // An empty slot asks for a frame source; a filled slot opens its preview.
        if (uri == null) {
            // The slot name is recorded together with raising the source-choice flag.
            pendingFrameSlotState.value = slot
            showFrameSourceChoiceState.value = true
        } else {
            previewFrameSlotState.value = slot
            // The URI is stored as a string, and the preview slot is set, unlike
            // PreviewReferenceUriAction, which sets it to null.
            previewReferenceUriState.value = uri.toString()
        }
    }
}
