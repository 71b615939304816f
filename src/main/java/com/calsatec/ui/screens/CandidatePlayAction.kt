/*
 * Click handler that copies a candidate's downloaded video file into the phone gallery inside a
 * coroutine, then shows a toast saying whether the save worked.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast
import com.calsatec.model.ShotVideoCandidate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

internal class CandidatePlayAction(
    private val candidate: ShotVideoCandidate,
    private val context: Context,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        val path = candidate.videoPath
        // A blank path or a missing file is treated as a download that has not finished, so only a
        // notice toast appears and no coroutine is launched.
        if (path.isNotBlank() && File(path).exists()) {
            scope.launch {
                // The millisecond timestamp keeps gallery file names distinct between saves.
                val fileName = "calsatec_candidate_${System.currentTimeMillis()}.mp4"
                val success = saveVideoPathToGallery(context, path, fileName)
                Toast.makeText(context, if (success) "已保存到手机相册" else "保存失败", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "视频文件尚未下载完成", Toast.LENGTH_SHORT).show()
        }
    }
}
