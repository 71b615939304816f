package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textTertiary

/**
 * The inline picker's top row: the back arrow calls onReset (clearing the search and the opened
 * group), the field edits the search.
 */
@Composable
internal fun ModelPickerBackSearchRow(
    query: String,
    onQueryChange: (String) -> Unit,
    onReset: () -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onReset) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = textPrimary)
        }
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f),
            singleLine = true,
            placeholder = { Text("搜索模型", color = textTertiary) }
        )
    }
}
