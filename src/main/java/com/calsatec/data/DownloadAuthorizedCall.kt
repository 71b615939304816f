/*
 * Downloads a backend file with the account's bearer token into a temporary sibling ending in
 * .download, checks it, then puts it in place of the target. A 401 or 403 gets one more attempt
 * after AppAccountApi.ensureValid forces a refresh. Any exception deletes the temporary file and
 * ends in a failed Result.
 */
package com.calsatec.data

import java.io.File

import kotlinx.coroutines.CoroutineScope

import okhttp3.OkHttpClient
import okhttp3.Request

internal class DownloadAuthorizedCall(
    private val output: File,
    private val preferences: PreferencesManager,
    private val path: String,
    private val httpClient: OkHttpClient
) {
        suspend fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
            output.parentFile?.mkdirs()
            val temporary = File(output.parentFile, "${output.name}.download")
            // A partial file left by an earlier attempt is removed before writing.
            temporary.delete()
            try {
                var status = download(preferences, path, httpClient, temporary, forceRefresh = false)
                // Retry once with a refreshed session when the token is rejected.
                if (status.first in setOf(401, 403)) {
                    temporary.delete()
                    status = download(preferences, path, httpClient, temporary, forceRefresh = true)
                }
                // A non-2xx body goes through apiError, with the status in the fallback text, e.g.
                // a 404 gives 文件下载失败 HTTP 404.
                if (status.first !in 200..299) error(apiError(status.second, "文件下载失败 HTTP ${status.first}"))
                check(temporary.isFile && temporary.length() > 0) { "文件保存失败" }
                val imageExtensions = setOf("jpg", "jpeg", "png", "", "gif")
                // Targets ending in jpg, jpeg, png, gif or no extension must decode through
                // ImageFileValidation; others, such as mp4, are only size-checked.
                if (output.extension.lowercase() in imageExtensions && !ImageFileValidation.isReadable(temporary)) {
                    error("图片文件无法解码，将重新下载")
                }
                // An existing output is deleted before the move, and a failed delete aborts the
                // call.
                output.takeIf(File::exists)?.delete()?.let { deleted ->
                    check(deleted) { "无法替换旧的结果文件" }
                }
                // renameTo can fail, for example across filesystems, so copying then deleting is
                // the fallback.
                if (!temporary.renameTo(output)) {
                    temporary.copyTo(output, overwrite = true)
                    temporary.delete()
                }
                check(output.isFile && output.length() > 0) { "文件保存失败" }
            } catch (e: Throwable) {
                temporary.delete()
                throw e
            }
        }

        private suspend fun download(
            manager: PreferencesManager,
            path: String,
            client: OkHttpClient,
            file: File,
            forceRefresh: Boolean
        ): Pair<Int, String> {
            val session = AppAccountApi.ensureValid(manager, forceRefresh).getOrThrow()
            val request = Request.Builder()
                .url(manager.remoteContentUrl.trimEnd(*charArrayOf()) + path)
                .header("Authorization", "Bearer ${session.accessToken}")
                .header("Accept", "application/octet-stream, video/*, image/*")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return response.code to (response.body?.string().orEmpty())
                val body = response.body ?: error("服务器返回了空文件")
                body.byteStream().use { input ->
                    file.outputStream().buffered().use { output -> input.copyTo(output) }
                }
                return response.code to ""
            }
        }
    }
