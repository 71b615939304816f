/*
 * Shows one dropdown row per reference image and, when a row is picked, inserts a numbered mention
 * of that image into the prompt at the cursor. Each row shows the mention label, a cropped
 * thumbnail loaded from the Uri, and a display name resolved from the context, the generated
 * images and the extra name map. A pick writes the new text and cursor into the shared
 * promptFieldValue state, reports the same text through onPromptChange, and sets
 * showReferenceMentions to false so the menu closes.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.calsatec.data.resolveReferenceMaterialName
import com.calsatec.model.GeneratedImage
import com.calsatec.ui.theme.AccentGreen
import com.calsatec.ui.theme.TextPrimary

/**
 * On click the cursor is the selection end, clamped to the text length. If the character just
 * before it is '@', that character is replaced; otherwise the mention is inserted at the cursor.
 * For example, text "a @" with the cursor at 3 gives start 2, so the '@' becomes the full mention
 * with its trailing space, and the cursor moves to just after that space. Only the selection end
 * is used, so any selected text before it is kept.
 */
@Composable
internal fun ColumnScope.PromptMentionMenuContent(
    referenceImages: List<Uri>,
    promptFieldValue: MutableState<TextFieldValue>,
    onPromptChange: (String) -> Unit,
    showReferenceMentions: MutableState<Boolean>,
    context: Context,
    generatedImages: List<GeneratedImage>,
    referenceNames: Map<String, String>
) {
    // Numbers start at 1, so index 0 is mention 1. The row label and the inserted mention both use
    // index + 1 and must stay in step.
    referenceImages.forEachIndexed { index, uri ->
        DropdownMenuItem(
            text = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The label is held between 42 and 58 dp wide on a single line, which keeps
                    // the thumbnails in a fairly even column across rows.
                    Text(
                        "@\u56fe${index + 1}",
                        modifier = Modifier.widthIn(min = 42.dp, max = 58.dp),
                        color = AccentGreen,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                    Spacer(Modifier.width(8.dp))
                    AsyncImage(
                        model = uri,
                        contentDescription = "\u56fe\u7247 ${index + 1}",
                        modifier = Modifier
                            .size(34.dp)
                            .clip(RoundedCornerShape(6.dp)),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(Modifier.width(10.dp))
                    // Weight with fill = false lets the name use only the width left over, so long
                    // names end in an ellipsis instead of widening the row.
                    Text(
                        resolveReferenceMaterialName(context, uri, generatedImages, extraNamesByUri = referenceNames),
                        modifier = Modifier.weight(1f, fill = false),
                        color = TextPrimary,
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            },
            onClick = {
                val text = promptFieldValue.value.text
                val cursor = promptFieldValue.value.selection.end.coerceIn(0, text.length)
                // Replace a just-typed '@' with the full mention
                val start = if (cursor > 0 && text[cursor - 1] == '@') cursor - 1 else cursor
                val mention = "@\u56fe${index + 1} "
                val nextText = text.replaceRange(start, cursor, mention)
                val nextCursor = start + mention.length
                promptFieldValue.value = TextFieldValue(nextText, TextRange(nextCursor))
                onPromptChange(nextText)
                showReferenceMentions.value = false
            }
        )
    }
}
