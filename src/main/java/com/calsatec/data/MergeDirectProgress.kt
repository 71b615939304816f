/*
 * Turns a finished file's index into merge progress in 35..99 plus a label; for example, index 1
 * of 4 gives 67.
 */
package com.calsatec.data

import java.io.File

internal class MergeDirectProgress(
    private val preparedFiles: List<File>,
    private val onProgress: (Int, String) -> Unit,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        val progress = 35 + ((index + 1).toFloat() / preparedFiles.size * 65f).toInt()
        onProgress(progress.coerceIn(35, 99), "正在拼接第${index + 1}/${preparedFiles.size}个分镜")
    }
}
