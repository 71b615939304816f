/*
 * Supplies one lazy-list item per reference Uri, building keys, content types and item content
 * from a single read of referenceUris.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class QuickVideoReferenceRowContent(
    private val referenceUris: MutableState<List<Uri>>,
    private val context: Context,
    private val promptValue: MutableState<TextFieldValue>,
    private val showReferenceMentions: MutableState<Boolean>,
    private val previewReferenceUri: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Count, keys and the item lambdas all index this one snapshot, so they agree even if
        // referenceUris is replaced while the items are in use.
        val references = referenceUris.value
        // If QuickVideoReferenceKey is null, the key lambda is null and items use default
        // positional keys. Otherwise each key is built from the index and the Uri at that index.
        return scope.items(
            count = references.size,
            key = QuickVideoReferenceKey?.let { keyForReference ->
                { index -> keyForReference(index, references[index])}
            },
            contentType = QuickVideoReferenceContentTypeLambda(references),
            itemContent = QuickVideoReferenceItemLambda(
                references = references,
                context = context,
                promptValue = promptValue,
                referenceUris = referenceUris,
                showReferenceMentions = showReferenceMentions,
                previewReferenceUri = previewReferenceUri,
            )
        )
    }
}
