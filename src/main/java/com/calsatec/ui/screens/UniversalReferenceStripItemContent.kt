/*
 * Draws one thumbnail of a lazy list of reference Uris, chosen by index. Each Uri is classed as
 * video, audio, or otherwise image, and that kind picks the enabling flag, the label prefix and
 * which preview and remove callback runs. The number in the label comes from the Uri's place in
 * orderedUris, not in items, so the two lists may differ in order.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class UniversalReferenceStripItemContent(
    private val items: List<Uri>,
    private val context: Context,
    private val orderedUris: List<Uri>,
    private val showVideoControls: Boolean,
    private val showAudioControls: Boolean,
    private val showImageControls: Boolean,
    private val onPreviewAudio: (Uri) -> Unit,
    private val onPreviewVideo: (Uri) -> Unit,
    private val onPreviewImage: (Uri) -> Unit,
    private val onRemoveVideo: (Uri) -> Unit,
    private val onRemoveAudio: (Uri) -> Unit,
    private val onRemoveImage: (Uri) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val uri = items[index]
        val isVideo = isVideoReferenceUri(context, uri)
        val isAudio = isAudioReferenceUri(context, uri)
        // indexOf gives -1 for a Uri missing from orderedUris, so its label number is 0; with
        // duplicates the first match counts, e.g. position 0 shows 1.
        val referenceIndex = orderedUris.indexOf(uri) + 1
        // Video is tested before audio, so a Uri that tests as both is treated as video for the
        // flag and label.
        val isEnabled = when {
            isVideo -> showVideoControls
            isAudio -> showAudioControls
            else -> showImageControls
        }
        val baseLabel = when {
            isVideo -> "视频$referenceIndex"
            isAudio -> "音频$referenceIndex"
            else -> "图$referenceIndex"
        }
        // Kinds whose controls are off get a suffix, e.g. the second image with showImageControls
        // false is labelled "图2 · 不支持".
        val label = baseLabel + if (isEnabled) "" else " · 不支持"
        UniversalReferenceThumbnail(
            uri = uri,
            label = label,
            isVideo = isVideo,
            isAudio = isAudio,
            onPreview = {
                when {
                    // Preview tests audio first while label and removal test video first, so a Uri
                    // flagged as both previews as audio but is removed as video.
                    isAudio -> onPreviewAudio(uri)
                    isVideo -> onPreviewVideo(uri)
                    else -> onPreviewImage(uri)
                }
            },
            onRemove = {
                when {
                    isVideo -> onRemoveVideo(uri)
                    isAudio -> onRemoveAudio(uri)
                    else -> onRemoveImage(uri)
                }
            }
        )
    }
}
