/*
 * Puts a shot back into downloading, clearing its video path and noting that the local file was
 * unplayable.
 */
package com.calsatec.data

import com.calsatec.model.StoryboardShot

internal object MarkShotDownloading : (StoryboardShot) -> StoryboardShot {
    override fun invoke(shot: StoryboardShot): StoryboardShot {
        return shot.copy(
            status = "downloading",
            resultVideoPath = "",
            errorMessage = "本地视频文件无法播放，正在重新下载"
        )
    }
}
