/*
 * Renders one thumbnail from an image list inside a lazy list item. The pair at the given index
 * supplies a key and a file path. The path is loaded from disk into a cropped, rounded image, and
 * a small dark close button sits over its top-right corner. Both taps report the key rather than
 * the path, so callers identify images by key.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.calsatec.ui.theme.cardBorder

import java.io.File

internal class AssetCardShellItemContent(
    private val items: List<Pair<String, String>>,
    private val thumbnailWidth: Dp,
    private val title: String,
    private val onPreviewImage: (String) -> Unit,
    private val onRemoveImage: (String) -> Unit
) {
    /**
     * The scope argument is not used, and index must lie within items, or the lookup throws
     * IndexOutOfBoundsException.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val (key, path) = items[index]
        // The outer box is a square of thumbnailWidth. The image fills its width but is only 52 dp
        // high, so any width above 52 dp leaves empty space below the image.
        Box(Modifier.size(thumbnailWidth), contentAlignment = Alignment.TopStart) {
            AsyncImage(
                model = File(path),
                contentDescription = title,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .border(1.dp, cardBorder, RoundedCornerShape(7.dp))
                    .clickable { onPreviewImage(key) }
            )
            // This box is drawn after the image, so it lies on top and takes taps in that corner
            // before the image's preview click can.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(2.dp)
                    .size(15.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.Black.copy(alpha = 0.76f))
                    .clickable { onRemoveImage(key) },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "移除图片",
                    tint = Color.White,
                    modifier = Modifier.size(9.dp)
                )
            }
        }
    }
}
