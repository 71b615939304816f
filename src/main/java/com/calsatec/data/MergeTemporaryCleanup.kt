/*
 * Deletes each temporary file and ignores any delete that fails.
 */
package com.calsatec.data

import java.io.File

internal class MergeTemporaryCleanup(
    private val temporaryFiles: List<File>,
) {
    fun run() {
        temporaryFiles.forEach(File::delete)
    }
}
