/*
 * Handler that calls saveStoryboardImage with the shot's storyboardImagePath and shows a short
 * toast reporting success or failure from its Boolean result.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast
import com.calsatec.model.GeneratedImage
import com.calsatec.model.StoryboardShot

internal class SaveStoryboardImageResult(
    private val context: Context,
    private val shot: StoryboardShot,
) : (GeneratedImage) -> Unit {
    override fun invoke(image: GeneratedImage) {
            // The path comes from the shot captured at construction, not from the image argument.
            if (saveStoryboardImage(context, shot.storyboardImagePath)) {
                Toast.makeText(context, "已保存到手机相册", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show()
            }
    }
}
