/*
 * Fills a horizontal lazy row with one thumbnail per reference asset of a single character. Each
 * asset's local file is shown as a cropped image, and tapping it passes the character and file
 * path to the preview callback. A small dark corner button passes the same pair to the removal
 * callback. The list and callbacks are fixed at construction, so the row shows a different set of
 * assets only when a new instance is built with a new list.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.calsatec.model.DramaCharacter
import com.calsatec.model.VideoReferenceAsset
import com.calsatec.ui.theme.cardBorder

import java.io.File

/**
 * Invoked with the row's LazyListScope as receiver, so it only works as a LazyRow content block.
 */
internal class CharacterLibraryRowContent(
    private val assets: List<VideoReferenceAsset>,
    private val thumbnailWidth: Dp,
    private val onPreviewImage: (DramaCharacter, String) -> Unit,
    private val character: DramaCharacter,
    private val onRemoveImage: (DramaCharacter, String) -> Unit
) : Function1<LazyListScope, Unit> {
  override fun invoke(`$this$LazyRow`: LazyListScope) {
    val assets: List<VideoReferenceAsset> = this.assets
    // Compose lazy lists need unique keys, so two assets giving the same assetKey() in one list
    // would fail; stable keys also keep each thumbnail tied to its asset when others are removed.
    `$this$LazyRow`.items(
            items = assets,
            key = { asset -> asset.assetKey() }
        ) { asset ->
          val assetLocalPath: String = asset.localPath
          val assetName: String = asset.name
          val thumbnailWidth: Dp = this@CharacterLibraryRowContent.thumbnailWidth
          val onPreviewImage: (DramaCharacter, String) -> Unit = this@CharacterLibraryRowContent.onPreviewImage
          val character: DramaCharacter = this@CharacterLibraryRowContent.character
          val onRemoveImage: (DramaCharacter, String) -> Unit = this@CharacterLibraryRowContent.onRemoveImage
          // Height stays at 52 dp while width follows thumbnailWidth, and Crop fills that box
          // whatever the image's aspect ratio.
          Box(modifier = Modifier.width(thumbnailWidth).height(52.dp)) {
              AsyncImage(
                  `model` = File(assetLocalPath),
                  contentDescription = assetName,
                  modifier = Modifier
                      .fillMaxSize()
                      .clip(RoundedCornerShape(8.dp))
                      .border(
                          width = 1.dp,
                          color = cardBorder,
                          shape = RoundedCornerShape(8.dp)
                      )
                      .clickable { onPreviewImage(character, assetLocalPath) },
                  contentScale = ContentScale.Crop
              )
              // Declared after the image, so it draws on top and takes taps in its 16 dp corner
              // before the preview click underneath.
              Box(
                  modifier = Modifier
                      .align(alignment = Alignment.TopEnd)
                      .padding(2.dp)
                      .size(16.dp)
                      .clip(RoundedCornerShape(5.dp))
                      .background(color = Color.Black.copy(alpha = 0.76f))
                      .clickable { onRemoveImage(character, assetLocalPath) },
                  contentAlignment = Alignment.Center
              ) {
                  Icon(
                      imageVector = Icons.Default.Close,
                      contentDescription = "移除参考图",
                      modifier = Modifier.size(9.dp),
                      tint = Color.White
                  )
              }
          }
        }
  }
}
