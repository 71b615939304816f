/*
 * Draws the preview tile for one export file, with a Material icon chosen by MIME-type prefix. For
 * images it stacks a picture fetched from the remote content server on top. The token is read from
 * shared state during composition, so the picture appears once that state is filled.
 */
package com.calsatec.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi.ChatExportFile
import com.calsatec.ui.theme.textSecondary

// Media-type icon, covered by an authenticated thumbnail for images once a token is known.
private class ChatFileExportItemPreview(
    private val file: ChatExportFile,
    private val context: Context,
    private val prefs: PreferencesManager,
    private val tokenState: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Prefixes are checked in order, so a type like "image/png" gets the image icon, and any
        // type matching none of them gets the generic file icon.
        val icon = when {
            file.mediaType.startsWith("image/") -> Icons.Default.Image
            file.mediaType.startsWith("video/") -> Icons.Default.Movie
            file.mediaType.startsWith("audio/") -> Icons.Default.MusicNote
            else -> Icons.Default.InsertDriveFile
        }
        Box(contentAlignment = Alignment.Center) {
            // The icon is drawn first, so it stays visible beneath the picture while the picture
            // loads.
            Icon(icon, null, tint = textSecondary)
            // A blank token skips the request entirely rather than sending it with empty
            // credentials, and non-image types never request a picture.
            if (file.mediaType.startsWith("image/") && tokenState.value.isNotBlank()) {
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data("${prefs.remoteContentUrl.trimEnd('/')}/api/v1/assets/${file.id}/content")
                        .addHeader("Authorization", "Bearer ${tokenState.value}")
                        .build(),
                    contentDescription = "预览 ${file.name}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}
