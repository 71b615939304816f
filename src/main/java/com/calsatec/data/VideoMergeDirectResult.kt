/*
 * Concatenates prepared media files into a single output through VideoMergeEngine.
 */
package com.calsatec.data

import java.io.File

suspend fun mergeDirectResult(
    preparedFiles: List<File>,
    output: File,
    onProgress: (Int, String) -> Unit
): VideoMergeResult {
    // The listener reaches the engine wrapped in MergeDirectProgress together with the file list.
    return VideoMergeEngine.concatCompatibleMediaFiles(
        preparedFiles,
        output,
        MergeDirectProgress(preparedFiles, onProgress)
    )
}
