/*
 * Renders a shot editor's storyboard reference-image section inside a lazy list item: a titled row
 * with a thumbnail and buttons to choose, replace or remove the image. The thumbnail and the
 * choose/replace button share one remembered action that passes the current draft shot to the
 * caller. Removal clears the draft's image path first, then notifies the caller. A blank path
 * picks the button label and hides the remove button.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calsatec.model.StoryboardShot

@Composable
internal fun LazyItemScope.ShotEditorDialogItemContent(
    draft: MutableState<StoryboardShot>,
    onChooseStoryboardImage: (StoryboardShot) -> Unit,
    onRemoveStoryboardImage: () -> Unit
) {
    EditorSectionTitle("故事板参考图", "项目记录")
    Row(
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Remembered per callback and draft state, so recomposition reuses one action. It reads
        // draft.value only when clicked, so the caller gets the latest edits.
        val chooseImage = remember(onChooseStoryboardImage, draft) {
            ChooseStoryboardImageAction(onChooseStoryboardImage, draft)
        }
        StoryboardThumbnail(
            draft.value.storyboardImagePath,
            Modifier.size(width = 126.dp, height = 90.dp),
            chooseImage
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            TextButton(onClick = chooseImage) {
                Text(if (draft.value.storyboardImagePath.isBlank()) "选择图片" else "更换图片")
            }
            // A path that is only whitespace counts as no image, so neither the thumbnail path nor
            // the remove button is treated as set.
            if (draft.value.storyboardImagePath.isNotBlank()) {
                val removeImage = remember(onRemoveStoryboardImage, draft) {
                    {
                        // The draft is cleared here, not by the caller, because
                        // onRemoveStoryboardImage receives no shot.
                        draft.value = draft.value.copy(storyboardImagePath = "")
                        onRemoveStoryboardImage()
                    }
                }
                TextButton(onClick = removeImage) {
                    Text("移除图片")
                }
            }
        }
    }
}

private class ChooseStoryboardImageAction(
    private val onChooseStoryboardImage: (StoryboardShot) -> Unit,
    private val draft: MutableState<StoryboardShot>
) : () -> Unit {
    override fun invoke() = onChooseStoryboardImage(draft.value)
}
