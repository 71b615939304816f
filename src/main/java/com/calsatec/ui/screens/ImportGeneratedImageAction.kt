/*
 * Click handler that copies a generated image into the asset library under the currently selected
 * category. It raises the shared importing flag and does the file and network work on the IO
 * dispatcher. Back in the launching scope it lowers the flag and shows a toast with the result. It
 * dismisses only on success. The same flag drives the button label and disables the new-category
 * item while an import runs.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.calsatec.data.AssetLibraryStore
import com.calsatec.model.GeneratedImage
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private class ImportGeneratedImageAction(
    private val scope: CoroutineScope,
    private val isImporting: MutableState<Boolean>,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val image: GeneratedImage,
    private val selectedCategory: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching so the UI shows progress at once. It is lowered only after the IO
        // block returns.
        isImporting.value = true
        scope.launch {
            val imported = withContext(Dispatchers.IO) {
                // Declared outside the try so that finally can delete a downloaded copy. It stays
                // null when a usable local file exists.
                var tempFile: File? = null
                try {
                    // Prefer the local copy; otherwise download the image into a temporary file.
                    val sourceFile = image.localPath
                        ?.let { File(it).takeIf { file -> file.isFile && file.length() > 0 } }
                        ?: image.url.takeIf { it.isNotBlank() }?.let { url ->
                            tempFile = File.createTempFile("history_asset_", ".jpg", context.cacheDir)
                            val request = Request.Builder().url(url).build()
                            OkHttpClient().newCall(request).execute().use { response ->
                                if (response.isSuccessful) {
                                    response.body?.byteStream()?.use { input ->
                                        tempFile!!.outputStream().use { output -> input.copyTo(output) }
                                    }
                                }
                            }
                            // An unsuccessful response or an empty body leaves the temp file at
                            // zero bytes. That yields null, so no import is attempted.
                            tempFile!!.takeIf { it.length() > 0 }
                        }
                    // The library name falls back from resultName to the first 40 prompt
                    // characters, then to a default caption. For example, a blank resultName and a
                    // 100-character prompt give its first 40 characters.
                    sourceFile?.let { file ->
                        AssetLibraryStore.importFromPath(
                            context,
                            file.absolutePath,
                            selectedCategory.value,
                            image.resultName.ifBlank { image.prompt.take(40).ifBlank { "生成图片" } },
                            image.serverTaskId,
                        )
                    }
                } catch (e: IOException) {
                    // I/O and network errors end up as the same null result as a missing source.
                    null
                } finally {
                    // Only the downloaded copy is removed. A local source file is never deleted,
                    // because tempFile stays null on that path.
                    tempFile?.delete()
                }
            }
            isImporting.value = false
            // A null result from importFromPath, a missing source or a caught error all show the
            // failure toast.
            if (imported == null) {
                Toast.makeText(context, "加入素材库失败，请稍后重试", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "已加入素材库：${selectedCategory.value}", Toast.LENGTH_SHORT).show()
                // The dialog stays open after a failure, so the user can retry.
                onDismiss()
            }
        }
    }
}
