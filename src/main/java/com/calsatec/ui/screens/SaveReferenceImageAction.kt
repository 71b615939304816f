/*
 * Callback that saves a reference image to the device gallery inside a coroutine and then reports
 * success or failure with a short toast.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast
import com.calsatec.model.GeneratedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SaveReferenceImageAction(
    private val scope: CoroutineScope,
    private val context: Context
) : (GeneratedImage) -> Unit {
    override fun invoke(image: GeneratedImage) {
        scope.launch {
            val ok = saveDramaReferenceImage(context, image.localPath.orEmpty())
            // The toast is inside the launched coroutine, so it appears only after the save result
            // is known.
            Toast.makeText(context, if (ok) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
        }
    }
}
