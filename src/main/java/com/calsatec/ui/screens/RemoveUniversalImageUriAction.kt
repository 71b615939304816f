/*
 * Removes a URI from the universal image list, then hands all five universal and reference states
 * to syncUniversalReferenceUris.
 */
package com.calsatec.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

@PublishedApi
internal class RemoveUniversalImageUriAction(private val universalImageUrisState: MutableState<List<Uri>>, private val universalVideoUrisState: MutableState<List<Uri>>, private val universalAudioUrisState: MutableState<List<Uri>>, private val universalUploadOrderState: MutableState<List<Uri>>, private val referenceUrisState: MutableState<List<Uri>>) : Lambda<Unit>(1), Function1<Uri, Unit> {
    override fun invoke(uri: Uri) {
        val currentImageUris = universalImageUrisState.value
        val remainingImageUris = ArrayList<Uri>()
        for (item in currentImageUris) {
            // Every equal entry is dropped and order is kept; an absent URI still assigns a new,
            // equal list.
            if (item != uri) {
                remainingImageUris.add(item)
            }
        }
        universalImageUrisState.value = remainingImageUris as List<Uri>
        // Runs after the assignment, so any read of the image state inside it sees the filtered
        // list.
        syncUniversalReferenceUris(universalImageUrisState, universalVideoUrisState, universalAudioUrisState, universalUploadOrderState, referenceUrisState)
    }
}
