/*
 * Composable body for a dropdown menu that lists one item per reference URI, in list order.
 * Reading referenceUrisState during composition means a change to the list brings a recomposition.
 * For each URI it checks whether it is a video or audio reference, builds the item text with
 * ReferenceMenuItemText and builds a click handler with ReferenceMenuItemClickAction. That handler
 * inserts a mention into the prompt. The zero-based index passed to both is the URI's position in
 * the list.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AndroidMenu_androidKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.input.TextFieldValue
import com.calsatec.model.GeneratedImage
import kotlin.jvm.internal.Lambda

@PublishedApi
internal class QuickVideoComposerReferenceMenu(private val referenceUrisState: MutableState<List<Uri>>, private val context: Context, private val promptValueState: MutableState<TextFieldValue>, private val showReferenceMentionsState: MutableState<Boolean>, private val extraVideoHistoryNames: Map<String, String>, private val generatedHistoryImagesState: MutableState<List<GeneratedImage>>) : Lambda<Unit>(3), Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(DropdownMenu: ColumnScope, `$composer`: Composer, `$changed`: Int) {
        val `$dirty` = `$changed`
        // The body is skipped, keeping the earlier output, only when the changed flags and the
        // composer both allow it.
        if (`$dirty` and 81 != 16 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                // Tracing runs only while a trace is active, and each start is paired with the
                // traceEventEnd below.
                traceEventStart(-1265575288, `$dirty`, -1, "com.calsatec.ui.screens.QuickVideoComposer.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VideoCenterScreen.kt:1249)")
            }
            val referenceUris = referenceUrisState.value
            var index = 0
            for (uri in referenceUris) {
                // Both checks run for every URI; the click action tests video first, so a URI
                // flagged as both is labelled as video.
                val isVideo = isVideoReferenceUri(context, uri)
                val isAudio = isAudioReferenceUri(context, uri)
                val itemText = composableLambda(`$composer`, -1917005667, true, ReferenceMenuItemText(isVideo, index, isAudio, context, uri, extraVideoHistoryNames, generatedHistoryImagesState))
                // The click handler is remembered until one of its inputs changes.
                `$composer`.startReplaceableGroup(1262068092)
                // The non-short-circuit or makes every changed() call run on each composition, so
                // each input is compared and recorded every time.
                val invalid = `$composer`.changed(promptValueState) or `$composer`.changed(index) or `$composer`.changed(isVideo) or `$composer`.changed(isAudio) or `$composer`.changed(showReferenceMentionsState)
                var onClick = `$composer`.rememberedValue()
                // Composer.Empty means nothing is stored yet, so the handler is created on the
                // first composition even when no input changed.
                if (invalid || onClick === Composer.Empty) {
                    onClick = ReferenceMenuItemClickAction(index, isVideo, isAudio, promptValueState, showReferenceMentionsState)
                    `$composer`.updateRememberedValue(onClick)
                }
                `$composer`.endReplaceableGroup()
                AndroidMenu_androidKt.DropdownMenuItem(
                    itemText,
                    onClick as () -> Unit,
                     null,
                     null,
                     null,
                     false,
                     null,
                     null,
                     null,
                    `$composer`,
                     6,
                     508
                 )
                // Duplicate URIs still get distinct indices and therefore distinct labels.
                index++
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
