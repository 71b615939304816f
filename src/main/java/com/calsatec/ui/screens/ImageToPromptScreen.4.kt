package com.calsatec.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.calsatec.data.UserFacingGenerationLog
import com.calsatec.model.ApiConfig
import com.calsatec.model.SavedPromptTemplate
import com.calsatec.ui.theme.ThemeState
import com.calsatec.ui.theme.accentBlue
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.inputBg
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

// Accessors for the header state values.
private fun readHeaderFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeHeaderFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHeaderText(state: MutableState<String>): String = state.value

private fun readHeaderText2(state: MutableState<String>): String = state.value

private fun readHeaderCount(state: MutableIntState): Int = state.intValue

private fun readHeaderMillis(state: MutableState<Long>): Long = state.value

private fun writeHeaderMillis(state: MutableState<Long>, value: Long) {
    state.value = value
}

// Gathers every configured model name, trimmed, non-blank and without duplicates.
internal fun collectImageReverseModels(api: ApiConfig): List<String> = buildList {
    // The selected model goes in first so that, after distinct keeps first occurrences, it leads
    // the list. Trimming runs before distinct, so " a" and "a" count as one name, and a blank
    // selectedModel is dropped rather than leading. For example, selectedModel " m1 ",
    // availableModels ["m1", "m2"] and modelList ["", "m2"] give ["m1", "m2"].
    add(api.selectedModel)
    addAll(api.availableModels)
    addAll(api.modelList)
    addAll(api.modelDetails.map { it.name })
}.map { it.trim() }.filter { it.isNotBlank() }.distinct()

@Composable
private fun ImageReverseModelSelector(
    choice: ImageReverseModelChoice?,
    activeAnalysis: Boolean,
    activeSeconds: Long,
    onClick: () -> Unit
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.height(34.dp),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
    ) {
        // The label falls back to the placeholder when there is no choice or its model name is
        // blank. Long names are cut to one line with an ellipsis within 125dp.
        Text(
            choice?.model?.takeIf { it.isNotBlank() } ?: "选择模型",
            modifier = Modifier.widthIn(max = 125.dp),
            color = if (ThemeState.isLight) textPrimary else Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.width(3.dp))
        Icon(
            Icons.Default.KeyboardArrowDown,
            "选择模型",
            modifier = Modifier.size(15.dp),
            tint = if (ThemeState.isLight) textSecondary else Color.White
        )
        // The elapsed time shows only while an analysis is running. activeSeconds is ignored
        // otherwise.
        if (activeAnalysis) {
            Spacer(Modifier.width(4.dp))
            Text(
                UserFacingGenerationLog.formatElapsed(activeSeconds),
                color = accentGreen,
                fontSize = 10.sp
            )
        }
    }
}

@Composable
private fun ImageReverseModelPickerDialog(
    choices: List<ImageReverseModelChoice>,
    selected: ImageReverseModelChoice?,
    onDismiss: () -> Unit,
    onSelect: (ImageReverseModelChoice) -> Unit
) {
    // The query survives recomposition but starts empty again each time the dialog leaves
    // composition and is shown anew.
    var searchQuery by remember { mutableStateOf("") }
    // The filter is recomputed on every recomposition from the current query. A blank or
    // whitespace-only query shows every choice. Otherwise the trimmed query must appear, ignoring
    // case, in either the model name or the API name.
    val filtered = choices.filter {
        searchQuery.isBlank() ||
            it.model.contains(searchQuery.trim(), ignoreCase = true) ||
            it.api.name.contains(searchQuery.trim(), ignoreCase = true)
    }
    // A back press or a tap outside the dialog calls onDismiss. The selection is left unchanged.
    Dialog(onDismissRequest = onDismiss) {
        // The dialog height is capped at 75% of the available height, so long model lists scroll
        // instead of growing the dialog.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.75f),
            shape = RoundedCornerShape(16.dp),
            color = darkBackground2,
            border = BorderStroke(1.dp, cardBorder)
        ) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                Text(
                    "选择模型",
                    color = textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("搜索模型") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = "搜索") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                Spacer(Modifier.height(8.dp))
                ThemedHorizontalDivider()
                Spacer(Modifier.height(8.dp))
                // The list fills whatever height is left under the title, search field and
                // divider, so only the list scrolls and the search field stays visible.
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keys must be unique within the list, or LazyColumn throws on a duplicate
                    // key. They also let rows keep their identity while the filter adds and
                    // removes entries.
                    items(filtered, key = { it.key }) { choice ->
                        val isSelected = selected?.key == choice.key
                        // A row counts as selected when its key equals the selected choice's key,
                        // not by object identity, so an equal choice rebuilt elsewhere still shows
                        // the check mark.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp)
                                .clickable { onSelect(choice) },
                            shape = RoundedCornerShape(10.dp),
                            color = if (isSelected) inputBg else Color.Transparent
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        choice.model,
                                        color = textPrimary,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    Spacer(Modifier.height(2.dp))
                                    Text(
                                        choice.api.name,
                                        color = textSecondary,
                                        fontSize = 10.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                                if (isSelected) {
                                    Icon(
                                        Icons.Default.CheckCircle,
                                        contentDescription = "已选择",
                                        tint = accentBlue,
                                        modifier = Modifier.size(16.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Setters for the screen state values.
internal fun writeScreenUri(state: MutableState<Uri?>, uri: Uri?) {
    // Every setter here replaces the whole value, and the composables that read that state
    // recompose when it changes.
    state.value = uri
}

internal fun writeScreenText1(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeScreenText2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeScreenText3(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeScreenText4(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeScreenText5(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeScreenText6(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeScreenBitmap(state: MutableState<Bitmap?>, bitmap: Bitmap?) {
    state.value = bitmap
}

private fun writeScreenText7(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeScreenText8(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeScreenText9(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeScreenText10(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeScreenText11(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeScreenText12(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeScreenText13(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeScreenText14(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeSavedTemplates(state: MutableState<List<SavedPromptTemplate>>, value: List<SavedPromptTemplate>) {
    state.value = value
}

private fun writeHeaderText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeHeaderText2(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writing through intValue stores the count as a primitive, without boxing it as a State<Int>
 * would.
 */
private fun writeHeaderCount(state: MutableIntState, value: Int) {
    state.intValue = value
}
