package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Button content that shows how many videos are selected.
internal fun videoHistoryAddButtonLabel(
    selectedIds: MutableState<Set<String>>,
): @Composable RowScope.() -> Unit = {
    Text("加入当前剧集（${selectedIds.value.size}）")
}
