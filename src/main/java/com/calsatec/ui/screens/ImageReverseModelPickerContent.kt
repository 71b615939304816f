/*
 * Defines one reverse model option and a modal dialog that lets the user pick one from a list. The
 * dialog keeps its own search text and filters the choices by a case-insensitive substring match
 * on model name or provider name. It marks the current selection by comparing ids. Tapping a card
 * only reports the choice through onSelect, so closing the dialog is up to the caller. The close
 * button and a dismiss request both go to onDismiss.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.calsatec.ui.theme.borderColor
import com.calsatec.ui.theme.inputBackground
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.purple800
import com.calsatec.ui.theme.purpleLight
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textTertiary

/**
 * 反推模型选项数据类
 */
internal data class ImageReverseModelChoice(
    val id: String,
    val apiId: String,
    val modelName: String,
    val providerName: String,
    val isOfficial: Boolean,
    val apiSource: String,
    val supportedInputs: String
)

/**
 * 选择反推模型弹窗：紫渐变顶部栏 + 搜索框 + 模型列表
 */
@Composable
internal fun ImageReverseModelPickerDialog(
    selected: ImageReverseModelChoice,
    choices: List<ImageReverseModelChoice>,
    onSelect: (ImageReverseModelChoice) -> Unit,
    onDismiss: () -> Unit
) {
    /**
     * The search text lives only as long as the dialog is in composition, so it starts empty each
     * time the dialog is shown again.
     */
    var search by remember { mutableStateOf("") }
    /**
     * Refiltered only when choices or search change. A blank or all-space query shows every
     * choice. The query is not trimmed, so "gpt" matches a model named "GPT-4o", but " gpt" with a
     * leading space needs a space before those letters in one of the names.
     */
    val visibleChoices = remember(choices, search) {
        if (search.isBlank()) choices
        else choices.filter { it.modelName.contains(search, ignoreCase = true) || it.providerName.contains(search, ignoreCase = true) }
    }
    /**
     * onDismissRequest fires on a back press or a tap outside, and it goes to the same callback as
     * the close button.
     */
    Dialog(onDismissRequest = onDismiss) {
        // The fixed 560dp height keeps the dialog the same size whatever the filter returns, and
        // the list scrolls inside it.
        Surface(
            modifier = Modifier.fillMaxWidth().height(560.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            shadowElevation = 8.dp
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Brush.linearGradient(listOf(purple700, purple800)))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets the title take the spare width, which pushes the count and
                    // the close button to the right edge.
                    Text(
                        text = "选择反推模型",
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Shows the size of the full choices list, not visibleChoices, so it stays the
                    // same while the user filters.
                    Text(
                        text = "${choices.size} 个",
                        color = Color.White.copy(alpha = 0.75f),
                        fontSize = 10.sp
                    )
                    Spacer(Modifier.width(8.dp))
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "关闭", tint = Color.White) }
                }

                // Each keystroke writes search, which changes the remember key above and
                // recomputes visibleChoices.
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    placeholder = { Text("搜索模型...") },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedContainerColor = inputBackground,
                        unfocusedContainerColor = inputBackground,
                        cursorColor = purple700,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )

                // fillMaxSize here fills only the height left under the header and the search
                // field.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A choice counts as selected when its id equals selected.id. The other fields
                    // are not compared, so a choice with the same id but different names is still
                    // highlighted.
                    items(visibleChoices) { item ->
                        val isSelected = item.id == selected.id
                        // The whole card is clickable and calls onSelect with this item. The
                        // dialog does not close itself here.
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable { onSelect(item) },
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = if (isSelected) purpleLight else Color.White),
                            border = androidx.compose.foundation.BorderStroke(1.dp, if (isSelected) purple700 else borderColor)
                        ) {
                            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        Text(item.modelName, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        // The small badge appears only for choices with isOfficial
                                        // set. Other rows show just the model name.
                                        if (item.isOfficial) {
                                            Box(
                                                modifier = Modifier
                                                    .background(Brush.linearGradient(listOf(purple700, purple800)), RoundedCornerShape(4.dp))
                                                    .padding(horizontal = 4.dp, vertical = 1.dp)
                                            ) {
                                                Text("官", fontSize = 8.sp, color = Color.White, fontWeight = FontWeight.Bold)
                                            }
                                        }
                                    }
                                    // When supportedInputs is blank the line falls back to the
                                    // multimodal label. For example, provider "P" with blank
                                    // inputs shows "P · 多模态". Long text is cut to one line with an
                                    // ellipsis.
                                    Text("${item.providerName} · ${item.supportedInputs.ifBlank { "多模态" }}", fontSize = 11.sp, color = textTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                                // A selected row shows a check mark, and every other row shows a
                                // chevron.
                                if (isSelected) {
                                    Icon(Icons.Default.Check, "选中", tint = purple700, modifier = Modifier.size(18.dp))
                                } else {
                                    Icon(Icons.Default.ChevronRight, "选择", tint = textTertiary, modifier = Modifier.size(18.dp))
                                }
                            }
                        }
                    }
                    // This row is added after the items. It appears when the query matches nothing
                    // or when choices itself is empty.
                    if (visibleChoices.isEmpty()) {
                        item { Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { Text("没有匹配的模型", fontSize = 12.sp, color = textTertiary) } }
                    }
                }
            }
        }
    }
}
