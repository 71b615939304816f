/*
 * Handler that saves a generated image to the phone album and shows a short toast only when
 * saveStoryboardImage returns true.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast
import com.calsatec.model.GeneratedImage

private class SaveImageToAlbumHandler(
    private val context: Context
) : (GeneratedImage) -> Unit {
    override fun invoke(image: GeneratedImage) {
        // A null localPath is passed on as an empty string, so the call still happens.
        if (saveStoryboardImage(context, image.localPath.orEmpty())) {
            Toast.makeText(context, "已保存到手机相册", Toast.LENGTH_SHORT).show()
        }
    }
}
