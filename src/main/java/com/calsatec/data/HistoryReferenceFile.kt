/*
 * A reference file from history with its identifier, name, MIME type and local file.
 */
package com.calsatec.data

import java.io.File

data class HistoryReferenceFile(
    val id: String,
    val name: String,
    val mimeType: String,
    val file: File
)
