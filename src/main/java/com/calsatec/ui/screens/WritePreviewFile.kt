/*
 * Writes the bytes of a successful result to the file, while a failed Result rethrows its
 * exception.
 */
package com.calsatec.ui.screens

import java.io.File

private fun writePreviewFile(
    file: File,
    result: Result<ByteArray>
) {
    file.writeBytes(result.getOrThrow())
}
