/*
 * Muxes a video file with a separately encoded audio file into the output, delegating entirely to
 * VideoMergeEngine.
 */
package com.calsatec.data

import java.io.File

suspend fun replaceAudioTrackMux(videoFile: File, encodedAudio: File, output: File): VideoMergeResult {
    return VideoMergeEngine.muxVideoWithAudio(videoFile, encodedAudio, output)
}
