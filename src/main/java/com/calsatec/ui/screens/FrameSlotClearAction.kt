/*
 * Clears the first or last frame slot, then rebuilds the reference list from whichever frame is
 * still set, first before last.
 */
package com.calsatec.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

@PublishedApi
internal class FrameSlotClearAction(private val slot: String, private val firstFrameUriState: MutableState<Uri?>, private val lastFrameUriState: MutableState<Uri?>, private val referenceUrisState: MutableState<List<Uri>>) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Any slot name other than "first" clears the last frame.
        if (slot == "first") {
            firstFrameUriState.value = null
        } else {
            lastFrameUriState.value = null
        }
        // Rebuild the references from the frames that are still set.
        val first = if (slot == "first") null else firstFrameUriState.value
        val last = if (slot == "last") null else lastFrameUriState.value
        // The whole list is replaced, so any reference not held in a frame slot is dropped;
        // clearing "first" with both set leaves just the last frame.
        referenceUrisState.value = listOfNotNull(first, last)
    }
}
