package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.model.MotionApiConfig

/** The motion model picker: a search field over the configs' models, grouped by config. */
@Composable
internal fun MotionModelPicker(
    apiConfigs: List<MotionApiConfig>,
    currentApi: MotionApiConfig?,
    onSelect: (MotionApiConfig, String) -> Unit,
    onDismiss: () -> Unit,
) {
    val searchQuery = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择动作迁移模型") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = MotionModelPickerSearchChange(searchQuery),
                    placeholder = { Text("搜索模型") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                LazyColumn(
                    modifier = Modifier.heightIn(max = 360.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    content = MotionModelPickerLazyColumnContent(apiConfigs, searchQuery, currentApi, onSelect)
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } }
    )
}

/** The header above a config's models: the row MotionModelPickerItemContent draws. */
@Composable
internal fun LazyItemScope.MotionModelPickerGroupHeader(api: MotionApiConfig) = MotionModelPickerItemContent(api).invoke(this)
