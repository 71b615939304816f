/*
 * Copies a local subtitle file into a content Uri on the IO dispatcher, then shows a toast
 * reporting success or failure.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream

internal suspend fun shortDramaWorkspaceExportSubtitle(
    context: Context,
    destination: Uri,
    sourcePath: String
) {
    val exported = withContext(Dispatchers.IO) {
        runCatching {
            // If the resolver returns no stream, the result is false; runCatching turns any thrown
            // error into false too.
            context.contentResolver.openOutputStream(destination)?.use { output ->
                FileInputStream(File(sourcePath)).use { input -> input.copyTo(output) }
            } != null
        }.getOrDefault(false)
    }
    Toast.makeText(context, if (exported) "字幕文件已导出" else "字幕导出失败", Toast.LENGTH_SHORT).show()
}
