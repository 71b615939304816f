/*
 * Suspending action that hands a shot's result video path to saveVideoPathToGallery, then shows a
 * short Toast reporting success or failure.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast
import com.calsatec.model.StoryboardShot

internal class SaveShotToGallery(
    private val context: Context,
    private val shot: StoryboardShot,
) {
    suspend operator fun invoke() {
        val saved = saveVideoPathToGallery(
            context = context,
            path = shot.resultVideoPath,
            displayName = "calsatec_shot_${shot.order + 1}_${System.currentTimeMillis()}.mp4",
        )
        Toast.makeText(context, if (saved) "已保存到手机相册" else "保存失败", Toast.LENGTH_SHORT).show()
    }
}
