/*
 * Stores a received Uri as its string form in a Compose state, or null when the Uri is null.
 */
package com.calsatec.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class MotionReferenceVideoUriAction(
    private val motionReferenceVideoUriString: MutableState<String?>
) : (Uri?) -> Unit {
    override fun invoke(it: Uri?) {
        motionReferenceVideoUriString.value = it?.toString()
    }
}
