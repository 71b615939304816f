package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID

/**
 * Copies newly picked reference images into files/image_reference_drafts, so they stay readable
 * after the picker's grant ends, and returns the draft list: the existing drafts, then the new
 * copies, at most [maxReferenceImages]. The map names, for each new copy's URI string, the URI
 * string it was copied from. A pick that cannot be read is left out.
 */
internal fun persistReferenceImageDrafts(
    context: Context,
    oldDraftPaths: List<Uri>,
    uris: List<Uri>,
    maxReferenceImages: Int = 9
): Pair<List<Uri>, Map<String, String>> {
    val directory = File(context.filesDir, "image_reference_drafts").apply { mkdirs() }
    val copiedFrom = linkedMapOf<String, String>()
    val copies = uris.mapNotNull { uri ->
        runCatching {
            val target = File(directory, "ref_${UUID.randomUUID()}.jpg")
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            } ?: return@runCatching null
            Uri.fromFile(target).also { copiedFrom[it.toString()] = uri.toString() }
        }.getOrNull()
    }
    val drafts = (oldDraftPaths + copies).distinct().take(maxReferenceImages)
    clearReferenceImageDrafts(copies - drafts.toSet())
    return drafts to copiedFrom.filterKeys { key -> drafts.any { it.toString() == key } }
}

/**
 * Copies [uris] into new drafts, as [persistReferenceImageDrafts] does for picks: the drafts, and
 * for each draft's URI string the URI string it was copied from.
 */
internal fun Context.resolveReferenceMaterials(uris: List<Uri>): Pair<List<Uri>, Map<String, String>> =
    persistReferenceImageDrafts(this, emptyList(), uris, maxReferenceImages = uris.size)

/**
 * A restored prompt names each reference image: a server task's prompt that lacks "@图N" for
 * some of its [referenceCount] images gets those mentions put in front. A local task's prompt is
 * kept as it was written.
 */
internal fun ensureImageReferenceMentions(prompt: String, referenceCount: Int, serverTask: Boolean): String {
    if (!serverTask) return prompt
    val present = ImageReferenceRegex.findAll(prompt).map { it.value }.toSet()
    val missing = (1..referenceCount).map { "@图$it" }.filter { it !in present }
    return if (missing.isEmpty()) prompt else (missing + prompt).joinToString(" ").trim()
}

/**
 * The display name of each draft, keyed by its URI string: a name the caller gives for the draft
 * or for the URI it was copied from, else the name it already had. Drafts without a name are left
 * out, and so are names of URIs no longer in the list.
 */
internal fun mergeReferenceImageNames(
    currentNames: Map<String, String>,
    uris: List<Uri>,
    copiedFrom: Map<String, String>,
    names: Map<String, String>
): Map<String, String> = uris.mapNotNull { uri ->
    val key = uri.toString()
    val source = copiedFrom[key]
    val name = names[key]?.takeIf { it.isNotBlank() }
        ?: source?.let { names[it] }?.takeIf { it.isNotBlank() }
        ?: currentNames[key]?.takeIf { it.isNotBlank() }
        ?: source?.let { currentNames[it] }?.takeIf { it.isNotBlank() }
    name?.let { key to it }
}.toMap()

/** Deletes the draft files of [uris] that lie in files/image_reference_drafts. */
internal fun clearReferenceImageDrafts(uris: List<Uri>) {
    uris.mapNotNull { it.path?.let(::File) }
        .filter { it.parentFile?.name == "image_reference_drafts" }
        .forEach { it.delete() }
}
