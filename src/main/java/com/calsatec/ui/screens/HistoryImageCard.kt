package com.calsatec.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.calsatec.model.GeneratedImage
import com.calsatec.ui.theme.TextSecondary
import java.io.File

/** One generated image in the history: a tap opens it; edit, rename and add-to-library act on it. */
@Composable
internal fun HistoryImageCard(
    image: GeneratedImage,
    onImageClick: () -> Unit,
    onEdit: () -> Unit,
    onRename: () -> Unit,
    onAddToLibrary: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onImageClick),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            AsyncImage(
                model = image.localPath?.let { File(it) } ?: image.url,
                contentDescription = image.resultName.ifBlank { image.prompt },
                modifier = Modifier.size(64.dp)
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(image.resultName.ifBlank { image.prompt }, fontSize = 13.sp, maxLines = 2)
                Text(image.displayModelName.ifBlank { image.modelName }, color = TextSecondary, fontSize = 11.sp)
            }
        }
        Row {
            TextButton(onClick = onEdit) { Text("编辑", fontSize = 11.sp) }
            TextButton(onClick = onRename) { Text("重命名", fontSize = 11.sp) }
            TextButton(onClick = onAddToLibrary) { Text("加入素材库", fontSize = 11.sp) }
        }
    }
}

/** HistoryImageCard with each handler bound to [image]. */
@Composable
internal fun HistoryDrawerItem(
    image: GeneratedImage,
    onClick: (GeneratedImage) -> Unit,
    onEdit: (GeneratedImage) -> Unit,
    onRename: (GeneratedImage) -> Unit,
    onAddToLibrary: (GeneratedImage) -> Unit
) {
    HistoryImageCard(
        image = image,
        onImageClick = ImageClickAction(onClick, image),
        onEdit = EditImageAction(onEdit, image),
        onRename = RenameImageAction(onRename, image),
        onAddToLibrary = AddToLibraryAction(onAddToLibrary, image)
    )
}
