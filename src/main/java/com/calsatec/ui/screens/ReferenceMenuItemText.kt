/*
 * Holds the inputs the reference menu uses to build each item's text for one reference URI.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calsatec.model.GeneratedImage

@PublishedApi
internal class ReferenceMenuItemText(private val isVideo: Boolean, private val index: Int, private val isAudio: Boolean, private val context: Context, private val uri: Uri, private val extraVideoHistoryNames: Map<String, String>, private val generatedHistoryImagesState: MutableState<List<GeneratedImage>>)
