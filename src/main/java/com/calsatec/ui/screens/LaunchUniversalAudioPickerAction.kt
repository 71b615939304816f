/*
 * Starts the held launcher with one MIME filter that accepts any audio type; the launcher's result
 * type is a list of picked URIs.
 */
package com.calsatec.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import kotlin.jvm.internal.Lambda

@PublishedApi
internal class LaunchUniversalAudioPickerAction(private val universalAudioPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        universalAudioPicker.launch(arrayOf("audio/*"))
    }
}
