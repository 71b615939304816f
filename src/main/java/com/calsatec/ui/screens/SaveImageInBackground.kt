package com.calsatec.ui.screens

import android.content.Context
import com.calsatec.model.GeneratedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs saveImageToGallery on the IO dispatcher, keeping its blocking download and file copies off
 * the caller's thread.
 */
internal suspend fun saveImageInBackground(saveImg: GeneratedImage, context: Context) {
    withContext(Dispatchers.IO) {
        saveImageToGallery(saveImg, context)
    }
}
