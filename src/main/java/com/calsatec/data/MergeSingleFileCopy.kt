/*
 * Copies the first prepared file over the output; throws if the list is empty.
 */
package com.calsatec.data

import java.io.File

internal class MergeSingleFileCopy(
    private val preparedFiles: List<File>,
    private val output: File,
) {
    fun run(): File = preparedFiles.first().copyTo(output, overwrite = true)
}
