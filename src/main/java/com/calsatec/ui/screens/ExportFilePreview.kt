/*
 * Shows a full-width preview of one exported chat file as a remotely loaded image, along with a
 * button that closes it. Both the close button and any outside code share the nullable preview
 * state, and clearing that state ends the preview.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi

@Composable
internal fun ExportFilePreview(
    preview: MutableState<UnifiedAppApi.ChatExportFile?>,
    context: Context,
    prefs: PreferencesManager,
    file: UnifiedAppApi.ChatExportFile,
    token: MutableState<String>,
) {
    Column(Modifier.padding(12.dp), Arrangement.Top, Alignment.Start) {
        // Clearing the preview state here is how the preview closes. The file parameter is still
        // passed separately, so the caller has to stop showing this composable once the state is
        // null.
        TextButton({ preview.value = null }, Modifier.align(Alignment.End)) {
            Text("关闭预览", style = MaterialTheme.typography.labelSmall)
        }
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data("${prefs.getRemoteContentUrl().trimEnd('/')}/api/v1/assets/${file.id}/content")
                .addHeader("Authorization", "Bearer ${token.value}")
                .build(),
            contentDescription = file.name,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 160.dp, max = 540.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
