/*
 * Finds a readable name for a reference material URI by trying sources in a fixed order and
 * returning the first non-blank hit. The order is: registered names for the URI or its path forms,
 * the asset library, history names, generated images, generated videos, then the provider or file
 * name, and finally a fixed label. Path forms are built once and compared through pathsMatch.
 */
package com.calsatec.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.calsatec.model.GeneratedImage
import com.calsatec.model.GeneratedVideo
import java.io.File

fun queryLocalDisplayName(context: Context, uri: Uri): String {
    if (uri.scheme.equals("file", ignoreCase = true)) {
        // File URIs skip the resolver and use the last path segment, so a null path yields an
        // empty name.
        return File(uri.path ?: "").name.substringAfterLast('/').substringAfterLast('\\').trim()
    }
    // A failed query or an empty cursor gives an empty string, which sends the function on to the
    // URI path.
    val fromProvider = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else ""
        }.orEmpty()
    }.getOrDefault("")
        .substringAfterLast('/').substringAfterLast('\\').trim()
    if (fromProvider.isNotBlank()) return fromProvider
    return uri.path.orEmpty().substringBefore('?').substringAfterLast('/').substringAfterLast('\\').trim()
}

/**
 * Uses the result name first, then the first 40 prompt characters, then a fixed label.
 */
fun generatedImageDisplayName(image: GeneratedImage): String =
    image.resultName.ifBlank { image.prompt.take(40) }.ifBlank { "未命名图片" }

/**
 * Each blank value falls through to the next: title, then the 40-character prompt prefix, then the
 * project title, then a fixed label.
 */
fun generatedVideoDisplayName(title: String = "", prompt: String = "", projectTitle: String = ""): String =
    title.ifBlank { prompt.take(40) }.ifBlank { projectTitle }.ifBlank { "未命名视频" }

fun resolveReferenceMaterialName(
    context: Context,
    uri: Uri,
    generatedImages: List<GeneratedImage> = emptyList(),
    generatedVideos: List<GeneratedVideo> = emptyList(),
    extraHistoryNames: Map<String, String> = emptyMap(),
    extraNamesByUri: Map<String, String> = emptyMap()
): String {
    val uriText = uri.toString()
    // An exact URI-string match wins over every other source.
    extraNamesByUri[uriText].orEmpty().takeIf { it.isNotBlank() }?.let { return it }

    val uriPath = uri.path.orEmpty().substringBefore('?')
    val file = uriPath.takeIf { it.isNotBlank() }?.let(::File)
    // Collects the raw path without its query, the absolute path and the canonical path,
    // deduplicated, and every later lookup tests these.
    val pathCandidates = buildList {
        if (uriPath.isNotBlank()) add(uriPath)
        file?.let { add(it.absolutePath) }
        file?.canonicalPath?.let { canonical -> runCatching { canonical }.getOrNull() }?.let { add(it) }
    }.distinct()

    // Only the first path with a registered name is considered.
    pathCandidates.firstNotNullOfOrNull { path -> extraNamesByUri[path] }
        ?.takeIf { it.isNotBlank() }
        ?.let { return it }

    // Loads the asset library on every call.
    AssetLibraryStore.load(context).assets.firstOrNull { asset ->
        pathCandidates.any { path -> asset.path.pathsMatch(path) }
    }?.name?.takeIf { it.isNotBlank() }?.let { return it }

    extraHistoryNames.entries.firstOrNull { (historyPath, historyName) ->
        historyName.isNotBlank() && pathCandidates.any { path -> historyPath.pathsMatch(path) }
    }?.value?.let { return it }

    generatedImages.firstOrNull { image ->
        val path = image.localPath.orEmpty()
        path.isNotBlank() && pathCandidates.any { candidate -> path.pathsMatch(candidate) }
    }?.let { return generatedImageDisplayName(it) }

    // Only the prompt is passed, so the name is the prompt prefix or the fixed label.
    generatedVideos.firstOrNull { video ->
        val path = video.resultVideoPath.orEmpty()
        path.isNotBlank() && pathCandidates.any { candidate -> path.pathsMatch(candidate) }
    }?.let { return generatedVideoDisplayName(prompt = it.prompt) }

    queryLocalDisplayName(context, uri).takeIf { it.isNotBlank() }?.let { return it }
    return "未命名素材"
}

/**
 * A blank value on either side never matches. Otherwise, equal absolute paths or equal bare file
 * names match, ignoring case, so /a/x.png matches /b/X.PNG.
 */
private fun String.pathsMatch(other: String): Boolean {
    if (isBlank() || other.isBlank()) return false
    val left = File(this)
    val right = File(other)
    return left.absolutePath.equals(right.absolutePath, ignoreCase = true)
        || left.name.equals(right.name, ignoreCase = true)
}
